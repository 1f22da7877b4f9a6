/*
 * A holder for one webs row as it is read. It has public fields and setters but no getters, so
 * callers read the fields directly. Nothing is validated or converted on the way in.
 */
package entity;

/**
 * A row of the webs table as CertDatabase2.readWebInfo reads it: sn, url, desc, com, comno, kind,
 * certlevel, authlevel, businesscode, twidrule, outerrule, icon.
 */
public class Link {

    public long sn;
    public String url;
    public String desc;
    public String com;
    public String comNo;
    /**
     * kind is numeric, while the level, business code and rule columns stay strings.
     */
    public int kind;
    public String certLevel;
    public String authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    /**
     * The icon array is stored as given, as the same reference, with no copy made.
     */
    public byte[] icon;

    public void setSn(long sn) {
        this.sn = sn;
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

    public void setKind(int kind) {
        this.kind = kind;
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

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }
}
