package entity;

/**
 * A row of the webs table as CertDatabase2.readWebInfo reads it (setter per column): sn d, url o,
 * desc n, com i, comno j, kind c, certlevel h, authlevel e, businesscode g, twidrule l,
 * outerrule k, icon m.
 */
public class Link {

    public long sn;
    public String url;
    public String desc;
    public String com;
    public String comNo;
    public int kind;
    public String certLevel;
    public String authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public byte[] icon;

    public void d(long sn) {
        this.sn = sn;
    }

    public void o(String url) {
        this.url = url;
    }

    public void n(String desc) {
        this.desc = desc;
    }

    public void i(String com) {
        this.com = com;
    }

    public void j(String comNo) {
        this.comNo = comNo;
    }

    public void c(int kind) {
        this.kind = kind;
    }

    public void h(String certLevel) {
        this.certLevel = certLevel;
    }

    public void e(String authLevel) {
        this.authLevel = authLevel;
    }

    public void g(String businessCode) {
        this.businessCode = businessCode;
    }

    public void l(String twidRule) {
        this.twidRule = twidRule;
    }

    public void k(String outerRule) {
        this.outerRule = outerRule;
    }

    public void m(byte[] icon) {
        this.icon = icon;
    }
}
