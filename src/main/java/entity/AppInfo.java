package entity;

/**
 * A row of the apps table as CertDatabase2 writes it (getter per column): sn k, appname d,
 * appid c, appcom a, appcomno b, desc h, state l, kind i, certlevel g, authlevel e,
 * businesscode f, twidrule m, outerrule j, urlscheme n.
 */
public class AppInfo {

    public long sn;
    public String appName;
    public String appId;
    public String appCom;
    public String appComNo;
    public String desc;
    public int state;
    public int kind;
    public String certLevel;
    public String authLevel;
    public String businessCode;
    public String twidRule;
    public String outerRule;
    public String urlScheme;

    public long k() {
        return sn;
    }

    public String d() {
        return appName;
    }

    public String c() {
        return appId;
    }

    public String a() {
        return appCom;
    }

    public String b() {
        return appComNo;
    }

    public String h() {
        return desc;
    }

    public int l() {
        return state;
    }

    public int i() {
        return kind;
    }

    public String g() {
        return certLevel;
    }

    public String e() {
        return authLevel;
    }

    public String f() {
        return businessCode;
    }

    public String m() {
        return twidRule;
    }

    public String j() {
        return outerRule;
    }

    public String n() {
        return urlScheme;
    }
}
