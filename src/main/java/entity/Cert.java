package entity;

import cert.model.CacheMode;
import cert.model.TwidKind;

import java.util.Date;

/**
 * A row of the certs table. CertTask and CertManager use the descriptive names, CertDatabase2 the
 * one-letter ones (setter / getter per column):
 * _id o/getId, userid V/d, state F/g0, cn u/M, sn R/a, issdn C/b, subdn T/h0, type I/c,
 * appwebsn g/s, registered B/f0, combinedn A/Q, certlevel t/E, authlevel f/v, businesscode n/y,
 * comno x/O, raname P/e0, ntb q/Y, nta k/X, chn p/K, preauth L/Z, certname j/H,
 * pwdcached w/b0 (c0 as CacheMode), pwdset z/d0 (l and e as boolean), pwd N/a0, key G/U,
 * cert m/D. The key column holds the key set, and pwd the PIN it is stored under.
 */
public class Cert implements CertIdentity {

    public long id = -1;
    public String userId;
    public int status;
    public String commonName;
    public String serialNo;
    public String issuer;
    public String subject;
    public int type;
    public long webSn = -1;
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
    public int cacheMode;
    public int pinned;
    public String keyPwd;
    public String keyPwdSign;
    public String keySet;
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
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTwidKind(TwidKind kind) {
        this.type = kind.getCode();
    }

    public void setWebSn(long webSn) {
        this.webSn = webSn;
    }

    public void setAgent(boolean agent) {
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
        this.cacheMode = mode.getCode();
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned ? 1 : 0;
    }

    /** The PIN the key set is stored under. */
    public String getKeyPwd() {
        return keyPwd;
    }

    public void setKeyPwd(String keyPwd) {
        this.keyPwd = keyPwd;
    }

    /** The key set is stored under its key id as PIN, so the key id is its PIN. */
    public void setKeyId(String keyId) {
        this.keyPwd = keyId;
    }

    public String getNewPin() {
        return getKeyPwd();
    }

    public String getKeySet() {
        return keySet;
    }

    public void setKeySet(String keySet) {
        this.keySet = keySet;
    }

    public void setCertBody(String keySet) {
        this.keySet = keySet;
    }

    public String getOldPin() {
        return getKeySet();
    }

    public void setCertBytes(byte[] certBytes) {
        this.certBytes = certBytes;
    }

    public void o(long id) {
        this.id = id;
    }

    public String d() {
        return userId;
    }

    public void V(String userId) {
        this.userId = userId;
    }

    public int g0() {
        return status;
    }

    public void F(int status) {
        this.status = status;
    }

    public String M() {
        return commonName;
    }

    public void u(String commonName) {
        this.commonName = commonName;
    }

    public void R(String serialNo) {
        this.serialNo = serialNo;
    }

    public void C(String issuer) {
        this.issuer = issuer;
    }

    public String h0() {
        return subject;
    }

    public void T(String subject) {
        this.subject = subject;
    }

    public int c() {
        return type;
    }

    public void I(int type) {
        this.type = type;
    }

    public long s() {
        return webSn;
    }

    public void g(long webSn) {
        this.webSn = webSn;
    }

    public int f0() {
        return registered;
    }

    public void B(int registered) {
        this.registered = registered;
    }

    public String Q() {
        return issuerSubject;
    }

    public void A(String issuerSubject) {
        this.issuerSubject = issuerSubject;
    }

    public int E() {
        return certLevel;
    }

    public void t(int certLevel) {
        this.certLevel = certLevel;
    }

    public int v() {
        return authLevel;
    }

    public void f(int authLevel) {
        this.authLevel = authLevel;
    }

    public int y() {
        return businessCode;
    }

    public void n(int businessCode) {
        this.businessCode = businessCode;
    }

    public String O() {
        return comNo;
    }

    public void x(String comNo) {
        this.comNo = comNo;
    }

    public String e0() {
        return raName;
    }

    public void P(String raName) {
        this.raName = raName;
    }

    public Date Y() {
        return notBefore;
    }

    public void q(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date X() {
        return notAfter;
    }

    public void k(Date notAfter) {
        this.notAfter = notAfter;
    }

    public String K() {
        return chn;
    }

    public void p(String chn) {
        this.chn = chn;
    }

    public String Z() {
        return preAuth;
    }

    public void L(String preAuth) {
        this.preAuth = preAuth;
    }

    public String H() {
        return certName;
    }

    public void j(String certName) {
        this.certName = certName;
    }

    public int b0() {
        return cacheMode;
    }

    public CacheMode c0() {
        return CacheMode.fromCode(cacheMode);
    }

    public void w(int cacheMode) {
        this.cacheMode = cacheMode;
    }

    public int d0() {
        return pinned;
    }

    public boolean e() {
        return pinned != 0;
    }

    public void l(boolean pinned) {
        setPinned(pinned);
    }

    public void z(int pinned) {
        this.pinned = pinned;
    }

    public String a0() {
        return keyPwd;
    }

    public void N(String keyPwd) {
        this.keyPwd = keyPwd;
    }

    /** The repository's signature over the PIN. */
    public void J(String keyPwdSign) {
        this.keyPwdSign = keyPwdSign;
    }

    public String U() {
        return keySet;
    }

    public void G(String keySet) {
        this.keySet = keySet;
    }

    public byte[] D() {
        return certBytes;
    }

    public void m(byte[] certBytes) {
        this.certBytes = certBytes;
    }

}
