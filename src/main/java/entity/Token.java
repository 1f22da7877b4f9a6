package entity;

/**
 * A row of the webs table as it is written. CertManager fills it with the descriptive setters, in
 * the order of the webs columns; CertDatabase2 reads it with the one-letter getters:
 * sn setWebSn/v, url setUid/y, desc setVendorId/n, com setAuthCode/j, comno setComNo/l,
 * kind setType/r, state setStatus/w, certlevel setSerial/h, authlevel setDn/a,
 * businesscode setAppName/e, twidrule setTokenId/x, outerrule setScope/t, icon q.
 */
public class Token {

    public long webSn;
    public String uid;
    public String vendorId;
    public String authCode;
    public String comNo;
    public int type;
    public int status;
    public String serial;
    public String dn;
    public String appName;
    public String tokenId;
    public String scope;
    public byte[] icon;

    public void setWebSn(long webSn) {
        this.webSn = webSn;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setComNo(String comNo) {
        this.comNo = comNo;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public long v() {
        return webSn;
    }

    public String y() {
        return uid;
    }

    public String n() {
        return vendorId;
    }

    public String j() {
        return authCode;
    }

    public String l() {
        return comNo;
    }

    public int r() {
        return type;
    }

    public int w() {
        return status;
    }

    public String h() {
        return serial;
    }

    public String a() {
        return dn;
    }

    public String e() {
        return appName;
    }

    public String x() {
        return tokenId;
    }

    public String t() {
        return scope;
    }

    public byte[] q() {
        return icon;
    }
}
