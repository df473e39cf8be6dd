package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * カラム情報を保持する。
 * 本アノテーションはデータベースカラム名とそれを保持するクラスのフィールド
 * の対応関係を保持する。本アノテーションが付加されたメソッド、
 * 及び本アノテーションから参照される全ての {@link ReleatedColumn}、
 * {@link KeyColumn} アノテーションが付加されたメソッドのみがSQL命令の
 * パラメータとして指定される。また、同一クラスにての {@link ReleatedColumn}、
 * {@link KeyColumn}、アノテーションが付加されたメソッドは
 * SRPターゲットの引数と判別される。
 * 
 * @see ReleatedColumn
 * @see KeyColumn
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {
	
	/**
	 * set database column name.
	 * 
	 */
	String name();
	
	/**
	 * Also allowed on setter-less getters, so that columns can be read but not written.
	 */
	boolean readOnly() default false;
	
	/**
	 * An empty string means no sequence; a non-empty one makes the Analysiser report that it uses
	 * sequences.
	 */
	String sequenceName() default "";

	/**
	 * HEEP_BLOB: the column is a BLOB read and written through an InputStream getter/setter,
	 * held on the heap as a whole while it is saved.
	 */
	TypeLob typeLOB() default TypeLob.NONE;

	/**
	 * The column that gets the LOB's length in bytes when it is saved; empty for none.
	 */
	String sizeLOBName() default "";

	/**
	 * How a column holds a large object.
	 */
	enum TypeLob { NONE, HEEP_BLOB }
}
