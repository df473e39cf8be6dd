package jp.valsarel.common.db.spec;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.TextUtility;

import org.springframework.util.StringUtils;

/**
 * Reads the SqlModel and column annotations of a model class once and holds one Result per
 * annotated getter, in the same order as resultColumns.
 */
public class Analysiser<T> implements Serializable {
	/** The Constant GETTER_PARAM. */
	public static final Object[] GETTER_PARAM = new Object[]{};
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5492874577745067024L;
	
	/** The Constant txtUtil. */
	private static final TextUtility txtUtil = new TextUtility();
	
	/** The results. */
	private List<Analysiser<T>.Result> results = new ArrayList<Analysiser<T>.Result>();
	
	/**
	 * Lowercased column names, kept index-aligned with results so indexOf(name) also indexes
	 * getResult.
	 */
	private List<String> resultColumns = new ArrayList<String>();
	
	/** The model class. */
	private Class<?> modelClass = null;
	
	/** The table name. */
	private String tableName = null;
	
	/** The access class. */
	private Class<? extends Access> accessClass = null;
	
	private boolean useSequence = false;

	/**
	 * Checks if is getter method.
	 * 
	 * @param methodName the method name
	 * 
	 * @return true, if is getter method
	 * 
	 * @throws NyxException the nyx exception
	 */
	public static boolean isGetterMethod(String methodName) throws NyxException {
		// Only the name prefix is checked, so a method such as "island()" or "getter()" also
		// counts.
		return (methodName.startsWith("get") || methodName.startsWith("is"));
		
	}
	
	/**
	 * Checks if is setter method.
	 * 
	 * @param methodName the method name
	 * 
	 * @return true, if is setter method
	 * 
	 * @throws NyxException the nyx exception
	 */
	public static boolean isSetterMethod(String methodName) throws NyxException {
		return methodName.startsWith("set");
	}
	
	/**
	 * Instantiates a new analysiser.
	 * 
	 * @param modelClass the model class
	 * 
	 * @throws NyxException the nyx exception
	 */
	public Analysiser(Class<T> modelClass) throws NyxException {
		this.modelClass = modelClass;
		
		Annotation annotation = this.modelClass.getAnnotation(SqlModel.class);
		if (annotation == null) {
			throw new NyxException("Don't has annotation " + SqlModel.class.getSimpleName() + ". " + modelClass);
		} else {
			this.tableName	 = ((SqlModel)annotation).name();
			try {
				this.accessClass = ((SqlModel)annotation).access();
			} catch (Exception e) {
				throw new NyxException(e);
			}
		}
		
		try {
			KeyColumn kCol;
			Column col;
			ReleatedColumn rCol;
			Annotation[] annotations;
			String methodName;
			int priority = 0;
			
			// Key and normal columns are registered in a first pass, because related columns look
			// up their source columns by name through indexOf and need them already present.
			for (Method getter : this.modelClass.getMethods()) {
				methodName = getter.getName();
				
				if (isGetterMethod(methodName)) {
					
					annotations = getter.getAnnotations();
					
					for (Annotation annotation1 : annotations) {
						// Priority grows by one for every annotation visited, not only column
						// annotations, and keeps growing across both passes, so related columns
						// always sort after key and normal ones.
						++priority;
						
						if (annotation1 instanceof KeyColumn) {
							kCol = ((KeyColumn)annotation1);
							
							addResult(Analysiser.ColumnType.KEY, this.tableName, kCol.name(), getter, kCol.readOnly(), kCol.number(), priority, null, kCol.sequenceName());

						} else if (annotation1 instanceof Column ) {
							col = ((Column)annotation1);
							// Normal columns get key number 99, the same as the Result default, so
							// they sort after real key columns.
							addResult(Analysiser.ColumnType.NOMAL, this.tableName, col.name(), getter, col.readOnly(), 99, priority, null, col.sequenceName());
							
						}
					}
				}
			}
			
			// Second pass: related columns, which can only point at columns registered in the
			// first pass.
			for (Method getter : this.modelClass.getMethods()) {
				methodName = getter.getName();
				
				if (isGetterMethod(methodName)) {
					
					annotations = getter.getAnnotations();
					
					for (Annotation annotation1 : annotations) {
						++priority;
						
						if (annotation1 instanceof ReleatedColumn) {
							rCol = ((ReleatedColumn)annotation1);
							addResult(Analysiser.ColumnType.RELEATED, this.tableName, rCol.name(), getter, rCol.readOnly(), 99, priority, rCol.releatedColumn(), null);
							
						}
					}
				}
			}
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}
	
	/**
	 * Returns -1 for null, empty or unknown names; matching is case-insensitive.
	 */
	public int indexOf(String columnName) {
		if ("".equals(txtUtil.nvl(columnName))) { return -1; }
		
		int i = resultColumns.indexOf(columnName.toLowerCase());
		if (i < 0) { return -1; }
		
		return i;
	}
	
	public int size() {
		return resultColumns.size();
	}
	
	public String getColumnName(int index) {
		return resultColumns.get(index);
	}
	
	public Analysiser<T>.Result getResult(int index) {
		return results.get(index);
	}
	
	/**
	 * Adds the result.
	 * 
	 * @param type the type
	 * @param tableName the table name
	 * @param columnName the column name
	 * @param getter the getter
	 * @param keyNumber the key number
	 * @param priority the priority
	 * 
	 * @throws SecurityException the security exception
	 * @throws NyxException the nyx exception
	 */
	private void addResult(Analysiser.ColumnType type, String tableName, String columnName, Method getter, boolean readOnly, int keyNumber, int priority, String[] releatedColumn, String sequenceName) throws SecurityException, NyxException {
		// A null column name is stored as an empty string, which indexOf never matches.
		this.resultColumns.add(txtUtil.nvl(columnName).toLowerCase());
		
		String propName = getPropName(getter);
		
		Method setter;
		
		try {
			// The setter must take exactly the getter's return type; if none is found the column
			// has a null setter.
			setter = this.modelClass.getMethod("set" + propName, getter.getReturnType());
		} catch (NoSuchMethodException e) {
			setter = null;
		}
		
		Analysiser<T>.Result r = new Result();
		
		r.table = tableName;
		r.column = columnName;
		r.readOnly = readOnly;
		r.type = type;
		r.getter = getter;
		r.setter = setter;
		r.priority = priority;
		r.keyNumber = keyNumber;
		r.propName = StringUtils.uncapitalize(propName);
		r.sequenceName = sequenceName;
		
		// Any one column with a sequence name marks the whole model as using sequences.
		if (!txtUtil.isEmpty(r.sequenceName)) {
			this.useSequence = true;
		}
		
		if (releatedColumn != null && releatedColumn.length > 0) {
			int ri;
			Analysiser<T>.Result rs;
			
			r.releatedColumn = releatedColumn;
			r.releatedColumnGetter = new Method[releatedColumn.length];
			
			for (int i = 0; i < releatedColumn.length; i++) {
				// A related column naming a column that is not registered fails construction.
				ri = indexOf(releatedColumn[i]);
				
				if (ri < 0) {
					throw new NyxException("Getter method not found, From '" + releatedColumn[i] + "' column.");
				}
				
				rs = getResult(ri);
				
				r.releatedColumnGetter[i] = rs.getter;
			}
		} else {
			// Columns with no relations get empty arrays, never null.
			r.releatedColumn = new String[]{};
			r.releatedColumnGetter = new Method[]{};
		}
		
		this.results.add(r);
	}

	private String getPropName(Method getter) {
		if (getter == null) {
			return null;
		}
		String propName = getter.getName();
		
		if (propName.startsWith("get")) {
			// For example "getUserId" gives "UserId", which becomes "userId" after uncapitalize.
			propName = propName.replaceFirst("^get", "");
		} else if (propName.startsWith("is")) {
			propName = propName.replaceFirst("^is", "");
		}
		
		return propName;
	}
	
	/**
	 * Checks if is use sequence.
	 * 
	 * @return true, if is use sequence
	 */
	public boolean isUseSequence() {
		return this.useSequence;
	}

	/**
	 * The Enum ColumnType.
	 */
	public enum ColumnType {
		
		/** The TABLE type. */
		TABLE,
		
		/** The nomal type. */
		NOMAL,
		
		/** The key type. */
		KEY,
		
		RELEATED
	}
	
	/**
	 * Gets the table name.
	 * 
	 * @return the table name
	 */
	public String getTableName() {
		return this.tableName;
	}
	
	/**
	 * Gets the access class.
	 * 
	 * @return the access class
	 */
	public Class<? extends Access> getAccessClass() {
		return this.accessClass;
	}
	
	/**
	 * Generate releated object.
	 * 
	 * @param r the r
	 * 
	 * @throws NyxException the nyx exception
	 */
	public OnDemandLoad<T>[] generateReleatedObject(Analysiser<T>.Result r) throws NyxException {
		// Creates one instance of each OnDemandLoad type argument in the getter's generic return
		// type, for example List<Foo>.
		Type type = r.getGetter().getGenericReturnType();
		if (!(type instanceof ParameterizedType)) {
			// Returns null, not an empty array, when the return type is not generic.
			return null;
		}
		
		List<OnDemandLoad<?>> ret = new ArrayList<OnDemandLoad<?>>();
		
		Type[] argTypes = ((ParameterizedType)type).getActualTypeArguments();
		for (int j = 0; j < argTypes.length; j++) {
			try {
				((Class<?>)argTypes[j]).asSubclass(OnDemandLoad.class);
				
				ret.add((OnDemandLoad)((Class<?>)argTypes[j]).newInstance());
			} catch (Exception e) {
			}
		}
		
		return ret.toArray(new OnDemandLoad[]{});
	}

	public class Result {
		
		/** The column type. */
		private Analysiser.ColumnType type = ColumnType.NOMAL;
		
		/** The table. */
		private String table = null;
		
		/** The column. */
		private String column = null;
		
		private String propName = null;
		
		private String sequenceName = null;
		
		private boolean readOnly = false;
		
		/** The releated column. */
		private String[] releatedColumn = null;
		
		/** The releated column getters. */
		private Method[] releatedColumnGetter = null;
		
		/** The getter. */
		private Method getter = null;
		
		/** The setter. */
		private Method setter = null;
		
		/** The priority. */
		private int priority = 0;
		
		/** The key number. */
		private int keyNumber = 99;
		
		/**
		 * Gets the getter.
		 * 
		 * @return the getter
		 */
		public Method getGetter() {
			return this.getter;
		}
		
		/**
		 * Gets the setter.
		 * 
		 * @return the setter
		 */
		public Method getSetter() {
			return this.setter;
		}
		
		/**
		 * Gets the table.
		 * 
		 * @return the table
		 */
		public String getTable() {
			return this.table;
		}

		/**
		 * Gets the column.
		 * 
		 * @return the column
		 */
		public String getColumn() {
			return this.column;
		}
		
		/**
		 * Gets the column type.
		 * 
		 * @return the column type
		 */
		public Analysiser.ColumnType getType() {
			return this.type;
		}
		
		public String getPropName() {
			return this.propName;
		}
		
		public int getKeyNumber() {
			return this.keyNumber;
		}
		
		/**
		* {@inheritDoc}
		*/
		public int hashCode() {
			String ts = txtUtil.nvl(this.table);
			String cs = txtUtil.nvl(this.column);
			String ps = txtUtil.nvl(this.propName);
			
			// Identity is the string "table|column|prop", with nulls treated as empty.
			return (ts + "|" + cs + "|" + ps).hashCode();
		}
		
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			} else {
				// Equality compares only hash codes, so any object with the same hash counts as
				// equal.
				return hashCode() == o.hashCode();
			}
		}
		
		/**
		 * Gets the releated column.
		 * 
		 * @return the releated column
		 */
		public String[] getReleatedColumn() {
			return this.releatedColumn;
		}
		
		/**
		 * Gets the releated column getter.
		 * 
		 * @return the releated column getter
		 */
		public Method[] getReleatedColumnGetter() {
			return this.releatedColumnGetter;
		}

		public boolean isReadOnly() {
			return this.readOnly;
		}

		public String getSequenceName() {
			return this.sequenceName;
		}
	}
	
	/**
	 * Orders by ascending priority; equal results give 0, and distinct results with equal priority
	 * never give 0.
	 */
	public static final Comparator<Analysiser<?>.Result> AVS_COMP = new Comparator<Analysiser<?>.Result>() {
		public int compare(Analysiser<?>.Result o1, Analysiser<?>.Result o2) {
			if (o1.equals(o2)) {
				return 0;
			}
			if (o1.priority < o2.priority) {
				return -1;
			} else {
				return 1;
			}
		}
	};
	/**
	 * Same as AVS_COMP but descending.
	 */
	public static final Comparator<Analysiser<?>.Result> DSC_COMP = new Comparator<Analysiser<?>.Result>() {
		public int compare(Analysiser<?>.Result o1, Analysiser<?>.Result o2) {
			if (o1.equals(o2)) {
				return 0;
			}
			if (o1.priority < o2.priority) {
				return 1;
			} else {
				return -1;
			}
		}
	};

}
