/*
 * Cert subtype for issued certificates, adding no fields or behavior.
 */
package jp.valsarel.pkg.ca.db;

public class NewCert extends Cert {

}
