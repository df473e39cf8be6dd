package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * KeyColumn アノテーションが付加されたメソッドは SQL 命令の
 * SRPターゲットと判別される。本アノテーションにより主キーを設定されたカラムは
 * SELECT 命令の where 句に指定され、UPDATE/DELETE 命令の SRPターゲットとして
 * 指定される。主キーは一つのテーブルに対し複数設定でき、ソートにより順番付け
 * される。
 * 
 * @see Column
 * @see ReleatedColumn
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeyColumn {
	
	/**
	 * データベースのカラム名。
	 * 
	 * @return column name
	 */
	String name();

	/**
	 * 0 <= n
	 * 
	 * @return Key column number
	 */
	int number() default 0;

	/**
	 * Works as in Column; a read-only key still goes through the same analysis.
	 */
	boolean readOnly() default false;
	
	/**
	 * Any non-empty value makes the model report that it uses sequences.
	 */
	String sequenceName() default "";
}
