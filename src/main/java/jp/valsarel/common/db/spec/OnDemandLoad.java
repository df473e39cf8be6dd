/*
 * Contract that managers rely on for a persistable model. Its analyser lists the columns,
 * isSessionDisable blocks save and delete, and on a parent isDeleteInsert makes save delete
 * related child rows before re-saving them. getOriginal supplies the key values from before any
 * edits, which are used to match those rows.
 */
package jp.valsarel.common.db.spec;

import org.springframework.aop.RawTargetAccess;

public interface OnDemandLoad<T> extends RawTargetAccess {
	public abstract Analysiser<T> getAnalysiser();

	public abstract void setAnalysiser(Analysiser<T> analysiser);

	public abstract boolean isSessionDisable();

	public abstract void setSessionDisable(boolean sessionDisable);

	/**
	 * A plain flag handed to the manager's save of a related model; nothing in the framework
	 * reads it.
	 */
	public abstract boolean isCreateSt();

	public abstract void setCreateSt(boolean createSt);

	public abstract boolean isDeleteInsert();

	public abstract void setDeleteInsert(boolean deleteInsert);

	public abstract Access getAccess();

	public abstract void setAccess(Access access);

	public abstract Access getAccessSource();

	public abstract void setAccessSource(Access accessSource);

	public abstract boolean getCanAccess();

	public abstract OnDemandLoad<T> getOriginal();

	public abstract void preset();

	public abstract boolean isLoaded(String name);

	public abstract void setLoaded(String name, boolean loaded);
}
