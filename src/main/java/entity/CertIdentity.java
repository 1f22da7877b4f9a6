/*
 * The two values a stored certificate is looked up by; Cert implements it.
 */
package entity;

/**
 * What identifies a stored certificate: the issuer's DN (getAlias) and the serial number
 * (getSerialNo). A null issuer finds the certificate by serial number alone.
 */
public interface CertIdentity {

    String getAlias();

    String getSerialNo();
}
