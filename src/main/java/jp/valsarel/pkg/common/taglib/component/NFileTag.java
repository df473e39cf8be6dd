/*
 * Writes an input of type file from the inherited base attributes and has no script of its own.
 * Its empty init script is queued on the enclosing NFormTag, or written as an empty script element
 * when selfinit is true. The constructor and reset both set value to empty and size and maxlength
 * to -1, so every use starts from the same defaults.
 */
package jp.valsarel.pkg.common.taglib.component;

import javax.servlet.jsp.JspException;

import jp.valsarel.pkg.common.taglib.NComponentTag;

/**
 * 
 * FileUploadを生成するタグ
 * 
 *
 */
public class NFileTag extends NComponentTag {

	/**
	 * コンストラクタ<br>
	 * タグを初期化する
	 */
	public NFileTag() {
		// The same three defaults are set again in reset after super.reset, so a reused instance
		// matches a new one.
		setValue("");
		setSize(-1);
		setMaxlength(-1);
	}

	/**
	 * nyx:fileタグ開始処理<br>
	 * input type="file"を出力する
	 */
	@Override
	public int doStartTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			findTag(NFormTag.class, "form");
		}

		// baseの開始処理実施
		super.doStartTag();

		// The body is skipped and there is no closing tag; the whole element is written here.
		out("<input type=\"file\"" + this.createBaseAttribute() + "/>\n");

		return SKIP_BODY;
	}

	/**
	 * nyx:fileタグ終了処理<br>
	 * 
	 * 基本的なjsを親のbodyタグで生成されたjsと結合する<br>
	 */
	@Override
	public int doEndTag() throws JspException {
		// 自動初期化NGの場合
		if(!isSelfinit()) {
			// 親のformタグ検索
			NFormTag html = (NFormTag)findTag(NFormTag.class, "form");
			// An empty string is added to the form's script list.
			html.addCompJs(getInitJs());
		}
		else {
			out("<script type=\"text/javascript\">\n");
			out(getInitJs());
			out("\n</script>");
		}

		reset();
        return EVAL_PAGE;
	}

	/**
	 * 初期化jsを作成する<br>
	 * 設定されてないので空文字を返す
	 */
	@Override
	protected String getInitJs() {
		return "";
	}
	/**
	 * タグをデフォルトに戻す
	 */
	@Override
	public void reset() {
		super.reset();
		setValue("");
		setSize(-1);
		setMaxlength(-1);
	}
}
