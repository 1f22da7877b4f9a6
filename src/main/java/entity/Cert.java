/*
 * A mutable record of one stored certificate. It holds the identity used for lookup through
 * CertIdentity (issuer and serial number), descriptive columns, validity dates, PIN caching flags
 * and the key set with its certificate bytes. Fields are public and also have accessors. Several
 * setters take typed values and store integer codes, which matching getters decode again. id,
 * webSn and the three level fields start at -1, while the other ints start at 0.
 */
package entity;

import cert.model.CacheMode;
import cert.model.TwidKind;

import java.util.Date;

/**
 * A row of the certs table: _id, userid, state, cn, sn, issdn, subdn, type, appwebsn, registered,
 * combinedn, certlevel, authlevel, businesscode, comno, raname, ntb, nta, chn, preauth, certname,
 * pwdcached, pwdset, pwd, key, cert. The key column holds the key set, and pwd the PIN it is
 * stored under.
 */
public class Cert implements CertIdentity {

    /**
     * Stays -1 until setId is called.
     */
    public long id = -1;
    public String userId;
    /**
     * A raw int code; nothing in this class maps it to a meaning.
     */
    public int status;
    public String commonName;
    public String serialNo;
    public String issuer;
    public String subject;
    /**
     * Holds a TwidKind code when set through setTwidKind, or any int when set through setType.
     */
    public int type;
    public long webSn = -1;
    /**
     * setAgent stores 1 or 0 here, while setRegistered accepts any int.
     */
    public int registered;
    public String issuerSubject;
    public int certLevel = -1;
    public int authLevel = -1;
    public int businessCode = -1;
    public String comNo;
    public String raName;
    public Date notBefore;
    public Date notAfter;
    public String chn;
    public String preAuth;
    public String certName;
    /**
     * Holds a CacheMode code, which getCacheMode turns back through CacheMode.fromCode.
     */
    public int cacheMode;
    public int pinned;
    public String keyPwd;
    public String keyPwdSign;
    public String keySet;
    /**
     * The array is stored and returned as the same reference, with no copy made.
     */
    public byte[] certBytes;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    @Override
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public String getAlias() {
        // Returns issuer, so setIssuer also changes the identity this certificate is found by.
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTwidKind(TwidKind kind) {
        // Stores the kind's integer code; a null kind throws NullPointerException.
        this.type = kind.getCode();
    }

    public void setWebSn(long webSn) {
        this.webSn = webSn;
    }

    public void setAgent(boolean agent) {
        // true becomes 1 and false becomes 0, in the same field that getRegistered reads.
        this.registered = agent ? 1 : 0;
    }

    public void setIssuerSubject(String issuerSubject) {
        this.issuerSubject = issuerSubject;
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

    public void setCacheMode(CacheMode mode) {
        // Stores the mode's integer code; a null mode throws NullPointerException.
        this.cacheMode = mode.getCode();
    }

    public void setPinned(boolean pinned) {
        // Stores 1 or 0, which isPinned reads back.
        this.pinned = pinned ? 1 : 0;
    }

    /** The PIN the key set is stored under. */
    public String getKeyPwd() {
        return keyPwd;
    }

    public void setKeyPwd(String keyPwd) {
        this.keyPwd = keyPwd;
    }

    public String getKeySet() {
        return keySet;
    }

    public void setKeySet(String keySet) {
        this.keySet = keySet;
    }

    public void setCertBytes(byte[] certBytes) {
        this.certBytes = certBytes;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getWebSn() {
        return webSn;
    }

    public int getRegistered() {
        return registered;
    }

    public void setRegistered(int registered) {
        this.registered = registered;
    }

    public String getIssuerSubject() {
        return issuerSubject;
    }

    public int getCertLevel() {
        return certLevel;
    }

    public void setCertLevel(int certLevel) {
        this.certLevel = certLevel;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
    }

    public int getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(int businessCode) {
        this.businessCode = businessCode;
    }

    public String getComNo() {
        return comNo;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public String getRaName() {
        return raName;
    }

    public void setRaName(String raName) {
        this.raName = raName;
    }

    public String getChn() {
        return chn;
    }

    public void setChn(String chn) {
        this.chn = chn;
    }

    public String getPreAuth() {
        return preAuth;
    }

    public void setPreAuth(String preAuth) {
        this.preAuth = preAuth;
    }

    public String getCertName() {
        return certName;
    }

    public void setCertName(String certName) {
        this.certName = certName;
    }

    public int getCacheModeCode() {
        return cacheMode;
    }

    public CacheMode getCacheMode() {
        // Decodes the stored code on every call, so an unknown code gets whatever fromCode returns
        // for it.
        return CacheMode.fromCode(cacheMode);
    }

    /**
     * Overload taking the raw code, as read from a row, with no range check.
     */
    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getPinned() {
        return pinned;
    }

    public boolean isPinned() {
        // Any non-zero value counts as pinned, not only 1.
        return pinned != 0;
    }

    /**
     * Raw setter: a value such as 2 also reads back as pinned through isPinned.
     */
    public void setPinned(int pinned) {
        this.pinned = pinned;
    }

    /** The repository's signature over the PIN. */
    public void setKeyPwdSign(String keyPwdSign) {
        this.keyPwdSign = keyPwdSign;
    }

    public byte[] getCertBytes() {
        return certBytes;
    }

}
