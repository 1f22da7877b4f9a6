package entity;

import cert.model.CacheMode;

/**
 * A row of the temp_keys table: a key made for a certificate request, kept until the issued
 * certificate is imported with it. Descriptive names for CertTask, one-letter ones for
 * CertDatabase2 (setter / getter per column): tempkeysn c/v, ubn s/w, csrcn i/g, keyhash m/l,
 * pwdcached b/r (t as CacheMode), pwdset h/u (f and x as boolean), pwd q/p, key k/j, csr e/a.
 * tempkeysn is the web serial, ubn the company number, csrcn the user id, keyhash the key id,
 * key what the key maker returned for the key, pwd the PIN it was made with.
 */
public class CertEntityEditor {

    public long webSn;
    public String comNo;
    public String uid;
    public String keyId;
    public int cacheMode;
    public int flagged;
    public String pin;
    public String pinSign;
    public String key;
    public String csr;

    public void setWebSn(long webSn) {
        this.webSn = webSn;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setCacheMode(CacheMode mode) {
        this.cacheMode = mode.getCode();
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged ? 1 : 0;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPublicKey(String key) {
        this.key = key;
    }

    public String getPrivateKey() {
        return key;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public long v() {
        return webSn;
    }

    public void c(long webSn) {
        this.webSn = webSn;
    }

    public String w() {
        return comNo;
    }

    public void s(String comNo) {
        this.comNo = comNo;
    }

    public String g() {
        return uid;
    }

    public void i(String uid) {
        this.uid = uid;
    }

    public String l() {
        return keyId;
    }

    public void m(String keyId) {
        this.keyId = keyId;
    }

    public int r() {
        return cacheMode;
    }

    public CacheMode t() {
        return CacheMode.fromCode(cacheMode);
    }

    public void b(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int u() {
        return flagged;
    }

    public boolean x() {
        return flagged != 0;
    }

    public void f(boolean flagged) {
        setFlagged(flagged);
    }

    public void h(int flagged) {
        this.flagged = flagged;
    }

    public String p() {
        return pin;
    }

    public void q(String pin) {
        this.pin = pin;
    }

    /** The repository's signature over the PIN. */
    public void o(String pinSign) {
        this.pinSign = pinSign;
    }

    public String j() {
        return key;
    }

    public void k(String key) {
        this.key = key;
    }

    public String a() {
        return csr;
    }

    public void e(String csr) {
        this.csr = csr;
    }
}
