/*
 * A plain holder for one app row, with a public field per column that is read back through a
 * matching getter. There are no setters and no checks, so rows are filled by assigning the fields
 * directly.
 */
package entity;

/**
 * A row of the apps table as CertDatabase2 writes it: sn, appname, appid, appcom, appcomno, desc,
 * state, kind, certlevel, authlevel, businesscode, twidrule, outerrule, urlscheme.
 */
public class AppInfo {

    /**
     * sn is a long, state and kind are ints, and every other column, including the level and
     * business codes, is kept as a string.
     */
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

    public long getSn() {
        return sn;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppCom() {
        return appCom;
    }

    public String getAppComNo() {
        return appComNo;
    }

    public String getDesc() {
        return desc;
    }

    public int getState() {
        return state;
    }

    public int getKind() {
        return kind;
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

    public String getUrlScheme() {
        return urlScheme;
    }
}
