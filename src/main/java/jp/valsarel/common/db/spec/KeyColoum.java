/*
 * Method annotation readable at runtime that names a key column and gives its key order number,
 * which defaults to 0.
 */
package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyColoum {
	/** キーカラム順序番号. */
	int number() default 0;

	/** カラム名. */
	String name();
}
