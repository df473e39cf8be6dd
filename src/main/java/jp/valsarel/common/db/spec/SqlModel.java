package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * モデルクラスがSQLのテーブルに対応することを明示的に示す
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SqlModel {

    /** テーブル名*/
    String name() default "";

    /** Dao取得のためのデータソースのニックネーム*/
    String datasource();

    /** 特殊操作のためのマネージャを指定（ほとんどの場合、このアノテーションを記述しなくて問題ない）*/
    Class<? extends NManager>               manager() default NManager.class;

    /** 特殊操作のためのハンドラを指定*/
    Class<? extends RowMapHandler>	        rowmap() default DefaultRowMapHandler.class;

    /** アクセス権*/
    Class<? extends Access>                 access() default FullAccess.class;

}
