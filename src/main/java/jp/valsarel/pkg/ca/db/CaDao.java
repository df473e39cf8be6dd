/*
 * Stores a certificate authority's issued certificates, pending certificates, CRLs and
 * revoked-certificate entries in four tables through Spring JDBC templates. It converts between
 * row blobs and java.security objects with PkiUtility. initTemplateConfig builds the templates and
 * row mappers that every load and save method uses, so it must run before any of them. Each save
 * method fills the bean's derived columns from its certificate or CRL object, then tries an UPDATE
 * keyed on serial or CRL number plus issuer, and falls back to an INSERT when no row matched. The
 * ca_jdbc_type setting, read through the NyxManager, chooses between PostgreSQL sequences and
 * paging and a portable path used for every other database.
 */
package jp.valsarel.pkg.ca.db;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;
import javax.sql.rowset.serial.SerialBlob;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.BaseDao;
import jp.valsarel.common.db.NyxManager;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.ConditionList;
import jp.valsarel.common.util.CalendarUtility;
import jp.valsarel.common.util.PkiUtility;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Relies on BaseDao for getJdbcTemplate, the verbose flag and genWhereString, which turns a
 * ConditionList into a WHERE clause plus bound values.
 */
public class CaDao extends BaseDao {
	/**
	 * Static, so one instance is shared by every CaDao; it handles empty checks and the optional
	 * SQL fragments in saveCert.
	 */
	private static TextUtility txtUtil = new TextUtility();

	private SimpleJdbcTemplate simpleTemplate;
	private NamedParameterJdbcTemplate namedTemplate;
	private CalendarUtility calUtil = new CalendarUtility();
	/**
	 * These four mappers stay null until initTemplateConfig assigns them, and the load methods
	 * pass them to the templates.
	 */
	private ParameterizedRowMapper<Cert> certMapper;
	private ParameterizedRowMapper<NewCert> newCertMapper;
	private ParameterizedRowMapper<Crl> crlMapper;
	private ParameterizedRowMapper<CrlEntry> crlEntryMapper;
	/**
	 * Does the encoding and decoding of certificates, keys and CRLs, and supplies the digest
	 * algorithm name and base64 encoding for hash values.
	 */
	private PkiUtility util = new PkiUtility();
	/**
	 * Must be injected through setNyxManager before isPostgreSQL or isDerby runs; the paging and
	 * sequence methods call isPostgreSQL.
	 */
	private NyxManager nyxManager;

	@Override
	protected void initTemplateConfig() {
		// The superclass runs first so that getJdbcTemplate returns the configured template, which
		// both wrappers below then share.
		super.initTemplateConfig();
		this.simpleTemplate = new SimpleJdbcTemplate(this.getJdbcTemplate());
		this.namedTemplate = new NamedParameterJdbcTemplate(this.getJdbcTemplate());

		// Copies the scalar columns, then decodes the cert blob and, if present, the privatekey
		// blob into live objects.
		this.certMapper = new ParameterizedRowMapper<Cert>() {
			@Override
			public Cert mapRow(ResultSet rs, int rowNum) throws SQLException {
				Cert ret = new Cert();
				ret.setSerialno(rs.getString("serialno"));
				ret.setIssuerName(new X500Principal(rs.getString("issuer_name")));
				ret.setSubjectName(new X500Principal(rs.getString("subject_name")));
				ret.setAlias(rs.getString("alias"));
				ret.setVersion(rs.getString("version"));
				ret.setSignalgName(rs.getString("signalg_name"));
				ret.setHashvalue(rs.getString("hashvalue"));
				ret.setVerifyStartdate(rs.getTimestamp("verify_startdate"));
				ret.setVerifyEnddate(rs.getTimestamp("verify_enddate"));
				ret.setCertType(rs.getString("cert_type"));
				ret.setCertLength(rs.getInt("cert_length"));
				ret.setKeyEntry(rs.getString("key_entry"));
				ret.setLastUpdate(rs.getTimestamp("last_update"));

				Blob cert = rs.getBlob("cert");
				Blob privatekey = rs.getBlob("privatekey");
				// Any decoding failure is rethrown as an SQLException that carries the original
				// cause, so the Spring query reports it like a database error. A null cert blob
				// also ends up here, through the NullPointerException.
				try {
					InputStreamReader in = new InputStreamReader(cert.getBinaryStream());
					ret.setCertObj(CaDao.this.util.loadX509Certificate(in));
					in.close();
					
					// Rows without a stored key leave privatekeyObj unset on the bean.
					if (privatekey != null) {
						InputStreamReader keyIn = new InputStreamReader(privatekey.getBinaryStream());
						ret.setPrivatekeyObj(CaDao.this.util.loadPrivateKey(keyIn));
						keyIn.close();
					}
					
					return ret;
				} catch (Exception e) {
					SQLException se = new SQLException(e.getMessage());
					se.initCause(e);
					throw se;
				}
			}
		};
		
		// Reads the same columns and blobs as certMapper but builds NewCert beans for ca_newcert.
		this.newCertMapper = new ParameterizedRowMapper<NewCert>() {
			@Override
			public NewCert mapRow(ResultSet rs, int rowNum) throws SQLException {
				NewCert ret = new NewCert();
				ret.setSerialno(rs.getString("serialno"));
				ret.setIssuerName(new X500Principal(rs.getString("issuer_name")));
				ret.setSubjectName(new X500Principal(rs.getString("subject_name")));
				ret.setAlias(rs.getString("alias"));
				ret.setVersion(rs.getString("version"));
				ret.setSignalgName(rs.getString("signalg_name"));
				ret.setHashvalue(rs.getString("hashvalue"));
				ret.setVerifyStartdate(rs.getTimestamp("verify_startdate"));
				ret.setVerifyEnddate(rs.getTimestamp("verify_enddate"));
				ret.setCertType(rs.getString("cert_type"));
				ret.setCertLength(rs.getInt("cert_length"));
				ret.setKeyEntry(rs.getString("key_entry"));
				ret.setLastUpdate(rs.getTimestamp("last_update"));

				Blob cert = rs.getBlob("cert");
				Blob privatekey = rs.getBlob("privatekey");
				try {
					InputStreamReader in = new InputStreamReader(cert.getBinaryStream());
					ret.setCertObj(CaDao.this.util.loadX509Certificate(in));
					in.close();
					
					if (privatekey != null) {
						InputStreamReader keyIn = new InputStreamReader(privatekey.getBinaryStream());
						ret.setPrivatekeyObj(CaDao.this.util.loadPrivateKey(keyIn));
						keyIn.close();
					}
					
					return ret;
				} catch (Exception e) {
					SQLException se = new SQLException(e.getMessage());
					se.initCause(e);
					throw se;
				}
			}
		};

		// Keeps issuer_name as a plain string. The crl blob is read as a byte stream, not through
		// a character reader.
		this.crlMapper = new ParameterizedRowMapper<Crl>() {
			@Override
			public Crl mapRow(ResultSet rs, int rowNum) throws SQLException {
				Crl ret = new Crl();
				ret.setCrlno(rs.getString("crlno"));
				ret.setIssuerName(rs.getString("issuer_name"));
				ret.setVersion(rs.getString("version"));
				ret.setAlias(rs.getString("alias"));
				ret.setSignalgName(rs.getString("signalg_name"));
				ret.setHashvalue(rs.getString("hashvalue"));
				ret.setVerifyStartdate(rs.getTimestamp("verify_startdate"));
				ret.setNextUpdate(rs.getTimestamp("next_update"));
				ret.setCrlType(rs.getString("crl_type"));
				ret.setCrlLength(rs.getInt("crl_length"));
				ret.setLastUpdate(rs.getTimestamp("last_update"));

				Blob crl = rs.getBlob("crl");
				try {
					BufferedInputStream in = new BufferedInputStream(crl.getBinaryStream());
					ret.setCrlObj(CaDao.this.util.loadX509CRL(in));
					in.close();
					return ret;
				} catch (Exception e) {
					SQLException se = new SQLException(e.getMessage());
					se.initCause(e);
					throw se;
				}
			}
		};

		// Entry rows carry no blob, so this mapper only copies columns.
		this.crlEntryMapper = new ParameterizedRowMapper<CrlEntry>() {
			@Override
			public CrlEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
				CrlEntry ret = new CrlEntry();
				ret.setCrlno(rs.getString("crlno"));
				ret.setIssuerName(rs.getString("issuer_name"));
				ret.setSerialno(rs.getString("serialno"));
				ret.setReasonDate(rs.getTimestamp("reason_date"));
				ret.setReason(rs.getString("reason"));
				ret.setLastUpdate(rs.getTimestamp("last_update"));

				return ret;
			}
		};
	}

	@Override
	public int update(String sql) throws SQLException {
		// Logs the statement text before running it, but only when verbose is set.
		if (verbose) {
			NyxException.logger.debug(sql);
		}
		return this.simpleTemplate.update(sql);
	}

	public boolean isInit() {
		try {
			// A where 1=0 query returns no rows and fails only when the table is missing. Any
			// exception from the four probes makes the method report the schema as absent.
			this.simpleTemplate.queryForList("select * from ca_cert where 1=0");
			this.simpleTemplate.queryForList("select * from ca_newcert where 1=0");
			this.simpleTemplate.queryForList("select * from ca_crl where 1=0");
			// The table name is spelled ca_crl_entory here and in every other statement on that
			// table.
			this.simpleTemplate.queryForList("select * from ca_crl_entory where 1=0");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isInitCa() {
		try {
			// Rows get key_entry 't' from saveCert when a private key is stored. For example, n=0
			// returns false, and a query error also returns false.
			int n = this.simpleTemplate.queryForInt("select count(*) from ca_cert where key_entry='t'");
			return n > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public long nextSequence(String sequenceName) throws SQLException {
		if (this.isPostgreSQL()) {
			return this.simpleTemplate.queryForLong("select nextval(?)", sequenceName);
		} else {
			// Outside PostgreSQL, the sequence is a table with a seq column: it is incremented
			// first, and then the maximum is read as the new value.
			this.update("update " + sequenceName + " set seq=seq+1");
			return this.simpleTemplate.queryForLong("select max(seq) from " + sequenceName);
		}
	}
	
	public long currSequence(String sequenceName) throws SQLException {
		if (this.isPostgreSQL()) {
			// In PostgreSQL, currval fails unless nextval ran earlier for the same sequence in the
			// same session.
			return this.simpleTemplate.queryForLong("select currval(?)", sequenceName);
		} else {
			return this.simpleTemplate.queryForLong("select max(seq) from " + sequenceName);
		}
	}

	public List<Cert> loadCert(int offset, int limit, ConditionList conditions)
			throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		// genWhereString appends the bound values to cond in the same order as the placeholders in
		// the returned clause.
		String where = BaseDao.genWhereString(conditions, cond);
		
		if (this.isPostgreSQL()) {
			// Offset and limit are added after the condition values because their placeholders
			// come last. For example, offset 20 and limit 10 return the 21st to 30th rows in the
			// given order.
			cond.add(offset);
			cond.add(limit);
			return this.simpleTemplate.query("select * from ca_cert" + where.toString() + " order by issuer_name, subject_name, serialno offset ? limit ?", this.certMapper, cond.toArray());
		} else {
			// Other databases receive the whole ordered result.
			return this.simpleTemplate.query("select * from ca_cert" + where.toString() + " order by issuer_name, subject_name, serialno", this.certMapper, cond.toArray());
		}
	}

	public void saveCert(Cert cert) throws NyxException, NoSuchAlgorithmException, SQLException {
		X509Certificate c = cert.getCertObj();
		// Throws before any bean field is changed, so a bean without a certificate object is left
		// as it was.
		if (c == null) {
			throw new NullPointerException("cert.getCertObj() is null.");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter wr = new OutputStreamWriter(out);
		this.util.saveX509Certificate(c, wr);
		// These bytes are what the cert column stores. The length and the digest below are both
		// computed from them.
		byte[] b = out.toByteArray();

		// Only an empty alias is replaced, and the value used is the issuer's CN, not the
		// subject's.
		if (txtUtil.isEmpty(cert.getAlias())) {
			cert.setAlias(this.util.getNameValue(c.getIssuerX500Principal(), "CN"));
		}
		cert.setCert(new SerialBlob(b));
		cert.setCertLength(out.size());
		cert.setCertType(c.getType());
		// The hash covers exactly the stored bytes b and is kept as base64 in hashvalue.
		MessageDigest digest = MessageDigest.getInstance(this.util.getMsgDigestAlg());
		digest.update(b);
		cert.setHashvalue(this.util.base64encode(digest.digest()));
		cert.setIssuerName(c.getIssuerX500Principal());
		Calendar cal = this.calUtil.getCalendar();
		cert.setLastUpdate(new Timestamp(cal.getTimeInMillis()));
		// The decimal serial string together with the issuer name is the key that the UPDATE
		// matches on.
		cert.setSerialno(c.getSerialNumber().toString());
		cert.setSignalgName(c.getSigAlgName());
		cert.setSubjectName(c.getSubjectX500Principal());
		cert.setVerifyStartdate(new Timestamp(c.getNotBefore().getTime()));
		cert.setVerifyEnddate(new Timestamp(c.getNotAfter().getTime()));
		// getVersion returns a number such as 3 for a version 3 certificate, which is stored as
		// "3".
		cert.setVersion(String.valueOf(c.getVersion()));
		
		PrivateKey p = cert.getPrivatekeyObj();
		// A key is serialized only when the bean holds one. Its key_entry 't' is what isInitCa
		// counts.
		if (p != null) {
			ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
			OutputStreamWriter keyWriter = new OutputStreamWriter(keyOut);
			this.util.savePrivateKey(p, keyWriter);
			cert.setPrivatekey(new SerialBlob(keyOut.toByteArray()));
			cert.setKeyEntry("t");
		}
		

		// BeanPropertySqlParameterSource binds each :name to the bean getter of that name, so
		// issuer and subject are bound through their string properties. The cert and privatekey
		// assignments are added through txtUtil.getEmpty, depending on the blob values.
		int r = this.namedTemplate.update(
				"update ca_cert set subject_name=:subjectNameString, version=:version, alias=:alias, signalg_name=:signalgName, hashvalue=:hashvalue, verify_startdate=:verifyStartdate, verify_enddate=:verifyEnddate, cert_type=:certType" + 
				txtUtil.getEmpty(cert.getCert(), ", cert=:cert") + 
				txtUtil.getEmpty(cert.getPrivatekey(), ", privatekey=:privatekey") + 
				", key_entry=:keyEntry, last_update=:lastUpdate where serialno=:serialno and issuer_name=:issuerNameString",
				new BeanPropertySqlParameterSource(cert));
		// A positive count means an existing row was rewritten, so the insert is skipped.
		if (r > 0) {
			return;
		}

		// Runs only when no row matched serialno and issuer, and includes the same optional blob
		// columns as the update.
		this.namedTemplate.update(
				"insert into ca_cert(serialno,issuer_name,subject_name,alias,version,signalg_name,hashvalue,verify_startdate,verify_enddate,cert_type,cert_length" + 
				txtUtil.getEmpty(cert.getCert(), ",cert") + 
				txtUtil.getEmpty(cert.getPrivatekey(), ",privatekey") + 
				",key_entry,last_update) values(:serialno,:issuerNameString,:subjectNameString,:alias,:version,:signalgName,:hashvalue,:verifyStartdate,:verifyEnddate,:certType,:certLength" + 
				txtUtil.getEmpty(cert.getCert(), ",:cert") + 
				txtUtil.getEmpty(cert.getPrivatekey(), ",:privatekey") + 
				",:keyEntry,:lastUpdate)", new BeanPropertySqlParameterSource(cert));
	}

	public List<NewCert> loadNewCert(int offset, int limit, ConditionList conditions)
			throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = BaseDao.genWhereString(conditions, cond);
		
		if (this.isPostgreSQL()) {
			cond.add(offset);
			cond.add(limit);
			// Pages exactly as loadCert does, but reads ca_newcert with newCertMapper.
			return this.simpleTemplate.query("select * from ca_newcert" + where.toString() + " order by issuer_name, subject_name, serialno offset ? limit ?", this.newCertMapper, cond.toArray());
		} else {
			return this.simpleTemplate.query("select * from ca_newcert" + where.toString() + " order by issuer_name, subject_name, serialno", this.newCertMapper, cond.toArray());
		}
	}

	/**
	 * Derives every column the same way saveCert does, but writes to ca_newcert.
	 */
	public void saveNewCert(NewCert newcert) throws NyxException, NoSuchAlgorithmException, SQLException {
		X509Certificate c = newcert.getCertObj();
		if (c == null) {
			throw new NullPointerException("newcert.getCertObj() is null.");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter wr = new OutputStreamWriter(out);
		this.util.saveX509Certificate(c, wr);
		byte[] b = out.toByteArray();

		if (txtUtil.isEmpty(newcert.getAlias())) {
			newcert.setAlias(this.util.getNameValue(c.getIssuerX500Principal(), "CN"));
		}
		newcert.setCert(new SerialBlob(b));
		newcert.setCertLength(out.size());
		newcert.setCertType(c.getType());
		MessageDigest digest = MessageDigest.getInstance(this.util.getMsgDigestAlg());
		digest.update(b);
		newcert.setHashvalue(this.util.base64encode(digest.digest()));
		newcert.setIssuerName(c.getIssuerX500Principal());
		Calendar cal = this.calUtil.getCalendar();
		newcert.setLastUpdate(new Timestamp(cal.getTimeInMillis()));
		newcert.setSerialno(c.getSerialNumber().toString());
		newcert.setSignalgName(c.getSigAlgName());
		newcert.setSubjectName(c.getSubjectX500Principal());
		newcert.setVerifyStartdate(new Timestamp(c.getNotBefore().getTime()));
		newcert.setVerifyEnddate(new Timestamp(c.getNotAfter().getTime()));
		newcert.setVersion(String.valueOf(c.getVersion()));
		
		PrivateKey p = newcert.getPrivatekeyObj();
		if (p != null) {
			ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
			OutputStreamWriter keyWriter = new OutputStreamWriter(keyOut);
			this.util.savePrivateKey(p, keyWriter);
			newcert.setPrivatekey(new SerialBlob(keyOut.toByteArray()));
			newcert.setKeyEntry("t");
		}

		// Unlike saveCert, this binds cert and privatekey unconditionally, with whatever values
		// the bean holds.
		int r = this.namedTemplate.update(
				"update ca_newcert set subject_name=:subjectNameString, alias=:alias, version=:version, signalg_name=:signalgName, hashvalue=:hashvalue, verify_startdate=:verifyStartdate, verify_enddate=:verifyEnddate, cert_type=:certType, cert=:cert, privatekey=:privatekey, key_entry=:keyEntry, last_update=:lastUpdate where serialno=:serialno and issuer_name=:issuerNameString",
				new BeanPropertySqlParameterSource(newcert));
		if (r > 0) {
			return;
		}

		this.namedTemplate.update(
				"insert into ca_newcert(serialno,issuer_name,subject_name,alias,version,signalg_name,hashvalue,verify_startdate,verify_enddate,cert_type,cert_length,cert,privatekey,key_entry,last_update) values(:serialno,:issuerNameString,:subjectNameString,:alias,:version,:signalgName,:hashvalue,:verifyStartdate,:verifyEnddate,:certType,:certLength,:cert,:privatekey,:keyEntry,:lastUpdate)",
				new BeanPropertySqlParameterSource(newcert));
	}

	public List<Crl> loadCrl(int offset, int limit, ConditionList conditions)
			throws SQLException {
		ArrayList<Object> cond = new ArrayList<Object>();
		String where = BaseDao.genWhereString(conditions, cond);

		List<Crl> ret;
		if (this.isPostgreSQL()) {
			cond.add(offset);
			cond.add(limit);
			ret = this.simpleTemplate.query("select * from ca_crl" + where.toString() + " order by crlno, issuer_name, last_update offset ? limit ?", this.crlMapper, cond.toArray());
		} else {
			ret = this.simpleTemplate.query("select * from ca_crl" + where.toString() + " order by crlno, issuer_name, last_update", this.crlMapper, cond.toArray());
		}

		int n = ret.size();
		// Each CRL gets its entries through one extra query, so n CRLs cost n+1 queries.
		for (int i = 0; i < n; i++) {
			Crl c = ret.get(i);
			c.setCrlEntry(this.loadCrlEntry(c));
		}
		return ret;
	}

	public void saveCrl(Crl crl) throws NyxException, NoSuchAlgorithmException, CRLException, SQLException {
		X509CRL c = crl.getCrlObj();
		if (c == null) {
			throw new NullPointerException("crl.getCrlObj() is null.");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The CRL is written straight to a byte stream, and those bytes become the crl blob and
		// its length.
		this.util.saveX509CRL(c, out);
		crl.setCrl(new SerialBlob(out.toByteArray()));

		if (txtUtil.isEmpty(crl.getAlias())) {
			crl.setAlias(this.util.getNameValue(c.getIssuerX500Principal(), "CN"));
		}
		crl.setCrlLength(out.size());
		crl.setCrlType(c.getType());
		MessageDigest digest = MessageDigest.getInstance(this.util.getMsgDigestAlg());
		// The hash here covers the DER encoding from getEncoded, not the stored blob bytes.
		digest.update(c.getEncoded());
		crl.setHashvalue(this.util.base64encode(digest.digest()));
		// The issuer is stored as an RFC 2253 string. The same string keys both ca_crl and its
		// entries.
		crl.setIssuerName(c.getIssuerX500Principal().getName("RFC2253"));
		Calendar cal = this.calUtil.getCalendar();
		crl.setLastUpdate(new Timestamp(cal.getTimeInMillis()));
		crl.setSignalgName(c.getSigAlgName());
		// A CRL with no nextUpdate makes getNextUpdate return null, and this line then throws a
		// NullPointerException.
		crl.setNextUpdate(new Timestamp(c.getNextUpdate().getTime()));
		crl.setVersion("" + c.getVersion());

		int r = this.namedTemplate.update(
				"update ca_crl set alias=:alias, version=:version, signalg_name=:signalgName, hashvalue=:hashvalue, verify_startdate=:verifyStartdate, next_update=:nextUpdate, crl_type=:crlType, crl_length=:crlLength, crl=:crl, last_update=:lastUpdate where crlno=:crlno and issuer_name=:issuerName",
				new BeanPropertySqlParameterSource(crl));
		// When the update matched, the method returns here, so stored entries are replaced only on
		// the insert path.
		if (r > 0) {
			return;
		}

		this.namedTemplate.update(
				"insert into ca_crl(crlno,issuer_name,alias,version,signalg_name,hashvalue,verify_startdate,next_update,crl_type,crl_length,crl,last_update) values(:crlno,:issuerName,:alias,:version,:signalgName,:hashvalue,:verifyStartdate,:nextUpdate,:crlType,:crlLength,:crl,:lastUpdate)",
				new BeanPropertySqlParameterSource(crl));
		
		// Clears any entries already stored for this crlno and issuer before the revoked set is
		// written again, so rows are not duplicated.
		this.namedTemplate.update("delete from ca_crl_entory where crlno=:crlno and issuer_name=:issuerName", new BeanPropertySqlParameterSource(crl));
		
		Set<? extends X509CRLEntry> entory = c.getRevokedCertificates();
		// getRevokedCertificates returns null when the CRL lists no revoked certificates. The CRL
		// row is still kept.
		if (entory == null) {
			return;
		}
		Iterator<? extends X509CRLEntry> it = entory.iterator();
		while (it.hasNext()) {
			// The crlno comes from the bean, not the CRL object, so the caller must set it before
			// saving.
			this.insertCrlEntry(crl.getCrlno(), crl.getIssuerName(), it.next());
		}
	}
	
	private List<CrlEntry> loadCrlEntry(Crl crl) {
		// Binds crlno and issuerName from the Crl bean, with entries ordered by serial number
		// within the issuer.
		List<CrlEntry> ret = this
				.namedTemplate
				.query("select * from ca_crl_entory where crlno=:crlno and issuer_name=:issuerName order by issuer_name, serialno",
						new BeanPropertySqlParameterSource(crl),
						this.crlEntryMapper);
		return ret;
	}
	
	private void insertCrlEntry(String crlno, String issuerName, X509CRLEntry crlEntry) throws NyxException, SQLException {
		// Fills last_update with the time of insertion. The revocation date goes into reason_date.
		Timestamp nowDate = new Timestamp(this.calUtil.getCalendar().getTimeInMillis());
		
		// reason code extension; the code byte sits at index 4 of the DER-encoded value
		byte[] r = crlEntry.getExtensionValue("2.5.29.21");
		// Entries without the extension get a null reason column.
		PkiUtility.CRLReasonCode reason = r != null ? PkiUtility.CRLReasonCode.getCRLReasonCode(r[4]) : null;

		this.simpleTemplate.update("insert into ca_crl_entory(crlno,issuer_name,serialno,reason_date,reason,last_update) values(?,?,?,?,?,?)",
				crlno, issuerName, crlEntry.getSerialNumber().toString(),
				new Timestamp(crlEntry.getRevocationDate().getTime()), reason != null ? reason.getReason() : null, nowDate);
	}

	/**
	 * Gives callers the same PkiUtility instance that the mappers use.
	 */
	public PkiUtility getUtil() {
		return util;
	}
	
	public void setNyxManager(NyxManager nyxManager) {
		this.nyxManager = nyxManager;
	}

	public void clearCashe() {
	}
	
	public boolean isDerby() throws SQLException {
		Map<String, Setting> nyx = nyxManager.loadSetting();
		// Returns true for every ca_jdbc_type other than exactly "postgresql". A missing setting
		// makes get return null and the call throw.
		return !"postgresql".equals(nyx.get("ca_jdbc_type").getValue());
	}

	public boolean isPostgreSQL() throws SQLException {
		// Settings are loaded again on every call, and the comparison is exact and case-sensitive.
		Map<String, Setting> nyx = nyxManager.loadSetting();
		return "postgresql".equals(nyx.get("ca_jdbc_type").getValue());
	}
}
