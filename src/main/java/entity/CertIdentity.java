package entity;

/**
 * What identifies a stored certificate: the issuer's DN (getAlias, b) and the serial number
 * (getSerialNo, a). A null issuer finds the certificate by serial number alone.
 */
public interface CertIdentity {

    String getAlias();

    String getSerialNo();

    default String b() {
        return getAlias();
    }

    default String a() {
        return getSerialNo();
    }
}
