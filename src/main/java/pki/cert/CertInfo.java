/*
 * Plain holder for fields read from an X.509 certificate and filled by CertHelper.parseCertInfo.
 * The setters assign references directly, with no validation or copying.
 */
package pki.cert;

import java.util.Date;

public class CertInfo {
    /**
     * When set by parseCertInfo, this is even-length lowercase hex.
     */
    public String serialNumber;
    /**
     * Issuer and subject are stored in normalizeDn order when set by parseCertInfo.
     */
    public String issuer;
    public String subject;
    /**
     * Null when the subject has no CN= field.
     */
    public String commonName;
    public Date notBefore;
    public Date notAfter;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
}
