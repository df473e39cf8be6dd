/*
 * Maps one row of t_document_attachment in ssoDataSource: a file's name, content type, byte size
 * and content stream, keyed by attachment_id. NDocument loads these rows as its attachments
 * through the document_id column, which this bean itself has no property for.
 */
package jp.valsarel.pkg.portal.db.model;

import java.io.InputStream;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(name = "t_document_attachment", datasource = "ssoDataSource")
public class NDocumentAttatchment extends DefaultModel<NDocumentAttatchment> {

  private static final long serialVersionUID = -1014783863718109637L;

  private long attachmentId;
  /**
   * Its own column, set by the caller; unlike NDocument's content, the attachment LOB annotation
   * names no size column, so nothing here ties this value to the stream's length.
   */
  private long attachmentSize;
  private String attachmentName;
  private String attachmentContenttype;
  private InputStream attachment;
  
  public NDocumentAttatchment() throws NyxException {
  }

  @KeyColumn(name = "attachment_id", sequenceName = "t_document_attachment_attachment_id_seq", number = 2)
  public long getAttachmentId() {
    return attachmentId;
  }

  public void setAttachmentId(long attachmentId) {
    this.attachmentId = attachmentId;
  }

  @Column(name = "attachment_size")
  public long getAttachmentSize() {
    return attachmentSize;
  }

  public void setAttachmentSize(long attachmentSize) {
    this.attachmentSize = attachmentSize;
  }

  @Column(name = "attachment_name")
  public String getAttachmentName() {
    return attachmentName;
  }

  public void setAttachmentName(String attachmentName) {
    this.attachmentName = attachmentName;
  }

  @Column(name = "attachment_contenttype")
  public String getAttachmentContenttype() {
    return attachmentContenttype;
  }

  public void setAttachmentContenttype(String attachmentContenttype) {
    this.attachmentContenttype = attachmentContenttype;
  }

  @Column(name = "attachment", typeLOB = Column.TypeLob.HEEP_BLOB)
  public InputStream getAttachment() {
    return attachment;
  }

  public void setAttachment(InputStream attachment) {
    this.attachment = attachment;
  }

}
