/*
 * A holder for one webs row that is to be written, with public fields and a setter and getter for
 * each. type and status carry the kind and state columns as ints. The level, business code and
 * rule columns stay strings, and the icon is a byte array. No method validates or converts a
 * value, so callers must supply the values exactly as they should be stored.
 */
package entity;

/**
 * A row of the webs table as it is written: sn, url, desc, com, comno, kind (type), state
 * (status), certlevel, authlevel, businesscode, twidrule, outerrule, icon.
 */
public class Token {

    /**
     * Supplies the sn column, the row's serial.
     */
    public long webSn;
    public String url;
    public String desc;
    public String com;
    public String comNo;
    public int type;
    public int status;
    public String certLevel;
    public String authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    /**
     * The array is kept and returned as the same reference, so changing it after setIcon also
     * changes the icon that gets written.
     */
    public byte[] icon;

    public void setWebSn(long webSn) {
        this.webSn = webSn;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCom(String com) {
        this.com = com;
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

    public void setCertLevel(String certLevel) {
        this.certLevel = certLevel;
    }

    public void setAuthLevel(String authLevel) {
        this.authLevel = authLevel;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setTwidRule(String twidRule) {
        this.twidRule = twidRule;
    }

    public void setOuterRule(String outerRule) {
        this.outerRule = outerRule;
    }

    public long getWebSn() {
        return webSn;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public String getCom() {
        return com;
    }

    public String getComNo() {
        return comNo;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getCertLevel() {
        return certLevel;
    }

    public String getAuthLevel() {
        return authLevel;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public String getTwidRule() {
        return twidRule;
    }

    public String getOuterRule() {
        return outerRule;
    }

    public byte[] getIcon() {
        return icon;
    }
}
