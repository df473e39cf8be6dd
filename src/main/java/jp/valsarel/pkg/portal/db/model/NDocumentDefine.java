/*
 * Maps one row of t_document_define in ssoDataSource: a named, categorised definition with a
 * stored content stream, its defined issuers and its index definitions, both loaded by
 * document_define_id. Its manager overrides save so that issuers and indexes flagged
 * session-disabled are deleted from their own tables and dropped from the in-memory collections
 * before the definition itself is saved, all in one transaction. NDocument reads a definition's
 * issuer count to decide its last step.
 */
package jp.valsarel.pkg.portal.db.model;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

@SqlModel(name = "t_document_define", datasource = "ssoDataSource", manager = NDocumentDefine.NDocumentDefineManager.class)
public class NDocumentDefine extends DefaultModel<NDocumentDefine> {

  public static class NDocumentDefineManager extends NManager<NDocumentDefine> {

    public NDocumentDefineManager(NDao<NDocumentDefine> dao, DataSourceTransactionManager transactionManager) {
      super(dao, transactionManager);
    }

    /**
     * begin opens the transaction that commit or rollback closes. Every exception, including a
     * ClassCastException from the casts below when doc is not an NDocumentDefine, is wrapped in
     * NyxException and rethrown after rollback, so no deletion persists unless the whole save
     * does.
     */
    @Override
    public void save(OnDemandLoad<NDocumentDefine> doc) throws NyxException {
      TransactionStatus tx = begin();
      try {
        doc.setDeleteInsert(false);
        Set<NDocumentDefineIssuer> removeSet = new HashSet<NDocumentDefineIssuer>();
        NManager<NDocumentDefineIssuer> iManager = NManagerFactory.getNManager(NDocumentDefineIssuer.class);
        // Only issuers whose session-disable flag is set are deleted; the flag is cleared for the
        // delete call and set again afterwards, so the object keeps its marking. Deleted issuers
        // are collected and removed after the loop, since removing from the set while iterating it
        // would break the iteration.
        for (NDocumentDefineIssuer issuer : ((NDocumentDefine) (Object) doc).getIssuers()) {
          if (!issuer.isSessionDisable()) {
            continue;
          }// if
          issuer.setSessionDisable(false);
          iManager.delete(issuer);
          issuer.setSessionDisable(true);
          removeSet.add(issuer);
        }// for
        ((NDocumentDefine) (Object) doc).getIssuers().removeAll(removeSet);
        
        Set<NDocumentDefineIndex> removeSet2 = new HashSet<NDocumentDefineIndex>();
        NManager<NDocumentDefineIndex> iManager2 = NManagerFactory.getNManager(NDocumentDefineIndex.class);
        // Indexes go through the same steps as issuers, using the index manager.
        for (NDocumentDefineIndex index : ((NDocumentDefine) (Object) doc).getIndexes()) {
          if (!index.isSessionDisable()) {
            continue;
          }// if
          index.setSessionDisable(false);
          iManager2.delete(index);
          index.setSessionDisable(true);
          removeSet2.add(index);
        }// for
        ((NDocumentDefine) (Object) doc).getIndexes().removeAll(removeSet2);
        
        // Runs only after both collections have been pruned, so super.save sees only the entries
        // that were not flagged.
        super.save(doc);
        commit(tx);
      } catch (Exception e) {
        NyxException ne = new NyxException(e);
        rollback(tx);
        throw ne;
      }
    }

  }

  private static final long serialVersionUID = -5514182302678450928L;
  private long documentDefineId;
  private String documentDefineName;
  private String documentDefineCategory;
  private long documentDefineSize;
  private String documentDefineContenttype;
  private Set<NDocumentDefineIndex> indexes = new HashSet<NDocumentDefineIndex>();
  /**
   * A TreeSet, so issuers are kept in the order of their own comparison and each must be
   * Comparable to be added.
   */
  private Set<NDocumentDefineIssuer> issuers = new TreeSet<NDocumentDefineIssuer>();
  private InputStream documentDefine;

  public NDocumentDefine() throws NyxException {
  }

  @KeyColumn(name = "document_define_id", sequenceName = "t_document_define_document_define_id_seq", number = 1)
  public long getDocumentDefineId() {
    return documentDefineId;
  }

  public void setDocumentDefineId(long documentDefineId) {
    this.documentDefineId = documentDefineId;
  }

  @Column(name = "document_define_name")
  public String getDocumentDefineName() {
    return documentDefineName;
  }

  public void setDocumentDefineName(String documentDefineName) {
    this.documentDefineName = documentDefineName;
  }

  @ReleatedColumn(name = "issuer", releatedColumn = "document_define_id", queryTableName = "t_document_define_issuer")
  public Set<NDocumentDefineIssuer> getIssuers() {
    return issuers;
  }

  @ReleatedColumn(name = "index", releatedColumn = "document_define_id", queryTableName = "t_document_define_index")
  public Set<NDocumentDefineIndex> getIndexes() {
    return indexes;
  }

  @Column(name = "document_define", typeLOB = Column.TypeLob.HEEP_BLOB)
  public InputStream getDocumentDefine() {
    return documentDefine;
  }

  public void setDocumentDefine(InputStream documentDefine) {
    this.documentDefine = documentDefine;
  }

  @Column(name = "document_define_size")
  public long getDocumentDefineSize() {
    return documentDefineSize;
  }

  public void setDocumentDefineSize(long documentDefineSize) {
    this.documentDefineSize = documentDefineSize;
  }

  @Column(name = "document_define_contenttype")
  public String getDocumentDefineContenttype() {
    return documentDefineContenttype;
  }

  public void setDocumentDefineContenttype(String documentDefineContenttype) {
    this.documentDefineContenttype = documentDefineContenttype;
  }

  @Column(name = "document_define_category")
  public String getDocumentDefineCategory() {
    return documentDefineCategory;
  }

  public void setDocumentDefineCategory(String documentDefineCategory) {
    this.documentDefineCategory = documentDefineCategory;
  }

}
