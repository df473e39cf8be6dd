/*
 * Base class for on-demand-loaded models that holds their per-instance loading state: an access
 * pair that decides readability, three flags and an Analysiser. It also tracks which columns have
 * been loaded. setAccess and setAccessSource must both be called before getCanAccess can succeed.
 */
package jp.valsarel.common.db.spec;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class AbstractOnDemandLoad<T> implements OnDemandLoad<T> {
	
	/**
	 * Transient, so a deserialized instance holds null here until setAnalysiser is called again.
	 */
	private transient Analysiser<T> analysiser = null;
	
	private Access access;
	
	private Access accessSource;
	
	private boolean deleteInsert = false;

	private boolean createSt = false;

	private boolean sessionDisable = false;

	/**
	 * Keyed by lowercased column name; a column that was never set counts as not loaded.
	 */
	private Map<String, Boolean> loadeds = new HashMap<String, Boolean>();

	/**
	 * Compares hash codes only; for another OnDemandLoad its getOriginal() is used, which for
	 * subclasses of this class is the object itself.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof OnDemandLoad) {
			return hashCode() == ((OnDemandLoad<?>) obj).getOriginal().hashCode();
		} else {
			return hashCode() == obj.hashCode();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Access getAccess() {
		return this.access;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setAccess(Access access) {
		this.access = access;
	}

	/**
	 * {@inheritDoc}
	 */
	public Access getAccessSource() {
		return this.accessSource;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setAccessSource(Access accessSource) {
		this.accessSource = accessSource;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean getCanAccess() {
		// With no Access set the answer is false whatever the source; otherwise the decision is
		// delegated to access.canAccess with accessSource as target, which may be null.
		if (this.access == null) {
			return false;
		}
		return this.access.canAccess(this.accessSource);
	}

	/**
	 * {@inheritDoc}
	 */
	public Analysiser<T> getAnalysiser() {
		return this.analysiser;
	}
	/**
	 * {@inheritDoc}
	 */
	public OnDemandLoad<T> getOriginal() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCreateSt() {
		return this.createSt;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setCreateSt(boolean createSt) {
		this.createSt = createSt;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleteInsert() {
		return this.deleteInsert;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setDeleteInsert(boolean deleteInsert) {
		this.deleteInsert = deleteInsert;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSessionDisable() {
		return this.sessionDisable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAnalysiser(Analysiser<T> analysiser) {
		this.analysiser = analysiser;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSessionDisable(boolean sessionDisable) {
		this.sessionDisable = sessionDisable;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void preset() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isLoaded(String columnName) {
		// Lowercasing makes lookups case-insensitive, so after setLoaded("NAME", true),
		// isLoaded("name") returns true.
		Boolean b = this.loadeds.get(columnName.toLowerCase());
		if (b == null) {
			return Boolean.FALSE;
		}
		return b;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLoaded(String columnName, boolean loaded) {
		this.loadeds.put(columnName.toLowerCase(), loaded);
	}

}
