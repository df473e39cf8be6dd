package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * マネージャークラスのSELECTで関連を含めて取り出したい場合に使用するアノテーション
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ReleatedColumn {

    /**関連要素の名前。読み込み済みの判定にも使用する*/
    String   name();

    /**
     * DBの関連を表すカラム名-変数名のセット<br>
     * カンマ区切り指定可(未指定の場合nameを参照カラムとみなし外部キーとする)<br>
     * 例 「User」テーブルと「Address」テーブルが「user_id」により関連している場合は userId,id と指定<br>
     * 例 「Group」テーブルと「Book」テーブルが「author」「title」により関連している場合は authorName,authorName,bookTitle,title と指定*/
    String[] releatedColumn() default {};

    /**SELECTするテーブル名*/
    String   queryTableName();

    /**INSERTするときに指定テーブルに挿入*/
    String   registTableName() default "";

    /**アップデート時に変更させないカラム名を追加*/
    String[] readOnlyColumnName() default {};

    /**アップデートしない場合true*/
    boolean  readOnly() default false;

    /**マネージャーのregistでもregistColumnName()で指定したカラムもデータの登録を行うように*/
    String[] registColumnName() default {};

    /**関連要素をmapに詰める際に、mapのキーを取得するための要素のメソッド名*/
    String   mapKeyMethodName() default "";
}
