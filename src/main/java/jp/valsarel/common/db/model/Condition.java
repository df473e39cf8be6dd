/*
 * Mutable holder for one column condition: a column name, a value of any type, an operator string
 * and a macro flag, read back through plain getters and setters that do no checking.
 */
package jp.valsarel.common.db.model;

/**
 * PSTMT文生成条件 [カラム名][値(Object)][条件(=,>,<,<>)[(non/%/%.%)]<br>
 */
public class Condition {

	/** カラム名 */
	private String coloumName;

	/** カラム値 */
	private Object coloumValue;

	/** カラム条件 =,>,<,<> */
	private String operate = "=";

	/**
	 * マクロ許可:デフォルトはtrue<br>
	 */
	private boolean useMacro = true;

	/**
	 * Leaves name and value null, while the operator stays "=" and the macro flag stays true from
	 * their field initializers.
	 */
	public Condition() {
	}

	/**
	 * Sets only name and value, so the operator keeps its "=" default and macro stays true.
	 */
	public Condition(final String paramColoumName, final Object paramColoumValue) {
		coloumName = paramColoumName;
		coloumValue = paramColoumValue;
	}

	public Condition(final String paramColoumName, final Object paramColoumValue, final String paramOperate) {
		coloumName = paramColoumName;
		coloumValue = paramColoumValue;
		// Replaces the "=" default exactly as given, with no validation, so passing null stores
		// null.
		operate = paramOperate;
	}

	public Condition(final String paramColoumName, final Object paramColoumValue, final String paramOperate,
			final boolean useMacro) {
		coloumName = paramColoumName;
		coloumValue = paramColoumValue;
		operate = paramOperate;
		// The parameter shadows the field, so this. is needed to assign it.
		this.useMacro = useMacro;
	}

	/**
	 * @return カラム名
	 */
	public String getColoumName() {
		return coloumName;
	}

	/**
	 * @param paramColoumName カラム名
	 */
	public void setColoumName(final String paramColoumName) {
		coloumName = paramColoumName;
	}

	/**
	 * @return カラム値
	 */
	public Object getColoumValue() {
		return coloumValue;
	}

	/**
	 * @param paramColoumValue カラム値
	 */
	public void setColoumValue(final Object paramColoumValue) {
		coloumValue = paramColoumValue;
	}

	/**
	 * @return カラム条件 =,>,<,<>
	 */
	public String getOperate() {
		return operate;
	}

	/**
	 * @param paramOperate カラム条件 =,>,<,<>
	 */
	public void setOperate(final String paramOperate) {
		// Accepts any string; nothing here limits it to the operators listed above.
		operate = paramOperate;
	}

	/**
	 * @return the useMacro
	 */
	public boolean isUseMacro() {
		return useMacro;
	}

	/**
	 * @param useMacro the useMacro to set
	 */
	public void setUseMacro(boolean useMacro) {
		this.useMacro = useMacro;
	}

}
