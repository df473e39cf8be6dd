/*
 * Maps one row of t_document_define_index in ssoDataSource: an index name paired with an XPath
 * expression, keyed by document_define_index_id. NDocumentDefine loads these rows through
 * document_define_id, and its manager deletes the ones flagged session-disabled when the
 * definition is saved.
 */
package jp.valsarel.pkg.portal.db.model;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(name = "t_document_define_index", datasource = "ssoDataSource")
public class NDocumentDefineIndex extends DefaultModel<NDocumentDefineIndex> {

  private static final long serialVersionUID = -288793761386722454L;
  private long documentDefineIndexId;
  private String indexXPath;
  private String indexName;

  public NDocumentDefineIndex() throws NyxException {
  }

  @Column(name = "index_xpath")
  public String getIndexXPath() {
    return indexXPath;
  }

  public void setIndexXPath(String indexXPath) {
    this.indexXPath = indexXPath;
  }

  @Column(name = "index_name")
  public String getIndexName() {
    return indexName;
  }

  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }
  
  /**
   * The key column of this table, tied by the annotation to its own sequence; nothing in this bean
   * refers to the parent definition's id.
   */
  @KeyColumn(name = "document_define_index_id", sequenceName = "t_document_define_index_document_define_index_id_seq", number = 2)
  public long getDocumentDefineIndexId() {
    return documentDefineIndexId;
  }

  public void setDocumentDefineIndexId(long documentDefineIndexId) {
    this.documentDefineIndexId = documentDefineIndexId;
  }
  
}
