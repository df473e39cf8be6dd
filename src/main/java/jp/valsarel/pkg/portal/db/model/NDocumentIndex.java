/*
 * Maps one row of t_document_index as a plain bean. It holds a long key tied to the named sequence
 * and three strings stored in index_xpath, index_name and index_value. No manager is declared, and
 * no conversion or checking is done on any field.
 */
package jp.valsarel.pkg.portal.db.model;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * nyx_portal NDocumentIndex
 *
 */
@SqlModel(name="t_document_index",datasource="ssoDataSource")
public class NDocumentIndex extends DefaultModel<NDocumentIndex>{

	private static final long serialVersionUID = 5128377362655257854L;

	private long documentIndexId;
	private String indexXPath;
	private String indexName;
	private String indexValue;

	public NDocumentIndex() throws NyxException{
		super();
	}

	@Column(name="index_xpath")
	public String getIndexXPath() {
		return indexXPath;
	}

	public void setIndexXPath(String indexXPath) {
		this.indexXPath = indexXPath;
	}

	@Column(name="index_name")
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Column(name="index_value")
	public String getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(String indexValue) {
		this.indexValue = indexValue;
	}

	/**
	 * This key getter alone carries the sequence name. The framework reads it together with
	 * number=2.
	 */
	@KeyColumn(name="document_index_id",sequenceName="t_document_index_document_index_id_seq",number=2)
	public long getDocumentIndexId() {
		return documentIndexId;
	}

	public void setDocumentIndexId(long documentIndexId) {
		this.documentIndexId = documentIndexId;
	}

}
