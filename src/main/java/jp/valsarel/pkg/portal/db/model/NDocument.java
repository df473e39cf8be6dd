/*
 * Maps one row of t_document in ssoDataSource to a bean through the framework's column
 * annotations, with its index, attachment and issuer rows loaded as related collections keyed by
 * document_id. The document's definition is held as an NDocumentDefine object but stored as the
 * single document_define_id column, and the definition's issuer set fixes how many steps the
 * document has. getDocumentStatus walks the document's issuer list in order to work out where a
 * given user stands in the flow, and DocumentStatus names the possible outcomes.
 */
package jp.valsarel.pkg.portal.db.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;
import jp.valsarel.pkg.portal.db.model.NDocumentDefineIssuer.IssuerAction;
import jp.valsarel.pkg.portal.db.model.NDocumentIssuer.NDocumentIssuerUser;

@SqlModel(name = "t_document", datasource = "ssoDataSource")
public class NDocument extends DefaultModel<NDocument> {

  private static final long serialVersionUID = -3857775266683088269L;
  private long documentId;
  private NDocumentDefine documentDefine;
  private String documentName;
  private long documentSize;
  /**
   * Starts at 0, the first step; isLastStep compares it against the definition's issuer count.
   */
  private int step = 0;
  private String documentContenttype;
  /**
   * Plain sets: neither NDocumentIndex nor NDocumentAttatchment is Comparable.
   */
  private Set<NDocumentIndex> indexes = new HashSet<NDocumentIndex>();
  private Set<NDocumentAttatchment> attachments = new HashSet<NDocumentAttatchment>();
  /**
   * A List rather than a set because getDocumentStatus depends on issuer order: entries after the
   * caller's own entry are read differently from those before it.
   */
  private List<NDocumentIssuer> issuers = new ArrayList<NDocumentIssuer>();
  private InputStream document;

  public NDocument() throws NyxException {
  }

  @KeyColumn(name = "document_id", sequenceName = "t_document_document_id_seq", number = 1)
  public long getDocumentId() {
    return documentId;
  }

  public void setDocumentId(long documentId) {
    this.documentId = documentId;
  }

  @Column(name = "document_name")
  public String getDocumentName() {
    return documentName;
  }

  public void setDocumentName(String documentName) {
    this.documentName = documentName;
  }

  /**
   * sizeLOBName names document_size, the same column getDocumentSize maps, so the stream and
   * documentSize describe the same content.
   */
  @Column(name = "document", typeLOB = Column.TypeLob.HEEP_BLOB, sizeLOBName = "document_size")
  public InputStream getDocument() {
    return document;
  }

  public void setDocument(InputStream document) {
    this.document = document;
  }

  @ReleatedColumn(name = "index", releatedColumn = "document_id", queryTableName = "t_document_index")
  public Set<NDocumentIndex> getIndexes() {
    return indexes;
  }

  @ReleatedColumn(name = "attachment", releatedColumn = "document_id", queryTableName = "t_document_attachment")
  public Set<NDocumentAttatchment> getAttachments() {
    return attachments;
  }

  @ReleatedColumn(name = "issuer", releatedColumn = "document_id", queryTableName = "t_document_issuer")
  public List<NDocumentIssuer> getIssuers() {
    return issuers;
  }

  @Column(name = "document_size")
  public long getDocumentSize() {
    return documentSize;
  }

  public void setDocumentSize(long documentSize) {
    this.documentSize = documentSize;
  }

  @Column(name = "document_contenttype")
  public String getDocumentContenttype() {
    return documentContenttype;
  }

  public void setDocumentContenttype(String documentContenttype) {
    this.documentContenttype = documentContenttype;
  }

  /**
   * The column value comes from the held definition; with no definition the column reads as null.
   */
  @Column(name = "document_define_id")
  public Long getDocumentDefineId() {
    if (documentDefine == null) {
      return null;
    }// if
    return documentDefine.getDocumentDefineId();
  }

  /**
   * Null, zero and negative ids are ignored and leave any current definition in place; otherwise
   * the definition is replaced by a fresh instance from OnDemandLoadModelFactory that carries only
   * the id.
   */
  public void setDocumentDefineId(Long documentDefineId) throws NyxException {
    if (documentDefineId == null || documentDefineId <= 0) {
      return;
    }
    this.documentDefine = (NDocumentDefine) OnDemandLoadModelFactory.newInstance(NDocumentDefine.class);
    this.documentDefine.setDocumentDefineId(documentDefineId);
  }

  public NDocumentDefine getDocumentDefine() {
    return documentDefine;
  }

  public void setDocumentDefine(NDocumentDefine documentDefine) {
    this.documentDefine = documentDefine;
  }

  @Column(name = "step")
  public int getStep() {
    return step;
  }

  public void setStep(int step) {
    this.step = step;
  }

  /**
   * Needs documentDefine to be set. With 3 defined issuers, steps run 0 to 2, and step 2 gives 2
   * >= 3 - 1, so it is the last; any larger step also counts as last.
   */
  public boolean isLastStep() {
    return step >= this.documentDefine.getIssuers().size() - 1;
  }
  
  public DocumentStatus getDocumentStatus() {
    return getDocumentStatus(this.getAccessSource().getSelf());
  }
  
  /**
   * An empty issuer list gives MAKEING, and a null entry stops the walk with ERROR. If self is in
   * no issuer's user set, the result stays OUTBOUNDS.
   */
  public DocumentStatus getDocumentStatus(Object self) {
    if (this.getIssuers().size() <= 0) {
      return DocumentStatus.MAKEING;
    }// if

    DocumentStatus ret = DocumentStatus.OUTBOUNDS;
    int s = 0;
    boolean selfMatch = false;
    for (NDocumentIssuer issuer : this.getIssuers()) {
      if (issuer == null) {
        return DocumentStatus.ERROR;
      }// if
      IssuerAction act = IssuerAction.get(issuer.getIssuerAction());
      Set<NDocumentIssuerUser> users = issuer.getUsers();
      // 本人
      if (users.contains(self)) {
        // An entry holding self sets the status from its action; an action outside these four
        // groups keeps the previous value, and a later entry holding self overrides an earlier
        // one.
        if (act == IssuerAction.COMMIT || act == IssuerAction.CONFER_COMMIT || act == IssuerAction.PROXY_COMMIT) {
          ret = DocumentStatus.COMMITED;
        }// if
        if (act == IssuerAction.ADMIT || act == IssuerAction.CONFER_ADMIT || act == IssuerAction.PROXY_ADMIT) {
          ret = DocumentStatus.ADMITED;
        }// if
        if (act == IssuerAction.REJECT || act == IssuerAction.CONFER_REJECT || act == IssuerAction.PROXY_REJECT) {
          ret = DocumentStatus.REJECTED;
        }// if
        if (act == IssuerAction.APPLY) {
          ret = DocumentStatus.FLOWING;
        }// if
        selfMatch = true;
      } else {
        // After self's first entry, later issuers can only move the status to COMMITED or
        // REJECTED; their ADMIT or APPLY actions are ignored. Example: [self APPLY, other ADMIT,
        // other COMMIT] gives FLOWING, then no change, then COMMITED.
        if (selfMatch) {
          if (act == IssuerAction.COMMIT || act == IssuerAction.CONFER_COMMIT || act == IssuerAction.PROXY_COMMIT) {
            ret = DocumentStatus.COMMITED;
          }// if
          if (act == IssuerAction.REJECT || act == IssuerAction.CONFER_REJECT || act == IssuerAction.PROXY_REJECT) {
            ret = DocumentStatus.REJECTED;
          }// if
        }// if
      }// if
      s++;
    }// for

    return ret;
  }

  public enum DocumentStatus {
    MAKEING("MAKEING", "占有中"), FLOWING("FLOWING", "審査中"), ADMITED("ADMITED", "承認済み"), COMMITED("COMMITED", "決済済み"), REJECTED("REJECTED", "棄却済み"), OUTBOUNDS("OUTBOUNDS", "担当外"), ERROR("ERROR",
        "不正な状態");
    private String type;
    private String desc;

    DocumentStatus(String type, String desc) {
      this.type = type;
      this.desc = desc;
    }

    public String getType() {
      return this.type;
    }

    public String getDesc() {
      return this.desc;
    }

    /**
     * Keyed by the type string, which equals each constant's name; get returns null for any other
     * string, including null.
     */
    private static Map<String, DocumentStatus> MAP = new HashMap<String, DocumentStatus>();

    static {
      for (DocumentStatus v : values()) {
        MAP.put(v.type, v);
      }
    }

    public static DocumentStatus get(String type) {
      return MAP.get(type);
    }
  }
}
