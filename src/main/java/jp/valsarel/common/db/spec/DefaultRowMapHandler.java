/*
 * Row-map handler that does nothing per row; it only stores the read-only flag and Access handed
 * to it for subclasses to read.
 */
package jp.valsarel.common.db.spec;

import jp.valsarel.NyxException;

/**
 * RowMapperImpl の実装クラスに固有の処理が必要かつ RowMapperHandler の実装クラスを
 * 使用しない場合、本クラスを継承して実装する。
 */
public class DefaultRowMapHandler<T> implements RowMapHandler<T> {

	private boolean readOnly;
	private Access access;
	
	/**
	 * {@inheritDoc}
	 */
	public void mapRowExtention(T loadedObj) throws NyxException { }

	/**
	 * {@inheritDoc}
	 */
	public void setAccess(Access access) {
		this.access = access;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	protected boolean isReadOnly() {
		return readOnly;
	}

	protected Access getAccess() {
		return this.access;
	}

}
