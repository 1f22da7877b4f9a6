/*
 * A mutable holder for one pending-key row, with public fields plus accessors. Boolean and enum
 * setters store int codes: setFlagged stores 1 or 0 and setCacheMode stores the CacheMode code.
 * isFlagged and getCacheMode decode these codes again. setPublicKey and getPrivateKey both use the
 * same key field, so the value written by one is the value read by the other.
 */
package entity;

import cert.model.CacheMode;

/**
 * A row of the temp_keys table: a key made for a certificate request, kept until the issued
 * certificate is imported with it. Columns: tempkeysn, ubn, csrcn, keyhash, pwdcached, pwdset,
 * pwd, key, csr. tempkeysn is the web serial, ubn the company number, csrcn the user id, keyhash the key id,
 * key what the key maker returned for the key, pwd the PIN it was made with.
 */
public class CertEntityEditor {

    public long webSn;
    public String comNo;
    public String uid;
    public String keyId;
    public int cacheMode;
    /**
     * An int flag; isFlagged reads any non-zero value as true.
     */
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
        // A null mode throws NullPointerException when its code is read.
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

    public long getWebSn() {
        return webSn;
    }

    public String getComNo() {
        return comNo;
    }

    public String getUid() {
        return uid;
    }

    public int getCacheModeCode() {
        return cacheMode;
    }

    public CacheMode getCacheMode() {
        // Decodes the stored code through CacheMode.fromCode on every call.
        return CacheMode.fromCode(cacheMode);
    }

    /**
     * Raw-code overload with no range check, for values read straight from a row.
     */
    public void setCacheMode(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int getFlagged() {
        return flagged;
    }

    public boolean isFlagged() {
        return flagged != 0;
    }

    /**
     * Raw setter: any non-zero value, not only 1, reads back as flagged.
     */
    public void setFlagged(int flagged) {
        this.flagged = flagged;
    }

    public String getPin() {
        return pin;
    }

    /** The repository's signature over the PIN. */
    public void setPinSign(String pinSign) {
        this.pinSign = pinSign;
    }

}
