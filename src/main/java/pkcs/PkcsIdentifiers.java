package pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * The PKCS object identifiers CmsSignatureUtil names. The two alternates are the digest-with-RSA
 * signature identifiers that some CMS producers write in place of the plain digest identifier.
 */
public interface PkcsIdentifiers
{
    ASN1ObjectIdentifier DATA = PKCSObjectIdentifiers.data;
    ASN1ObjectIdentifier SIGNED_DATA = PKCSObjectIdentifiers.signedData;
    ASN1ObjectIdentifier CONTENT_TYPE = PKCSObjectIdentifiers.pkcs_9_at_contentType;
    ASN1ObjectIdentifier SIGNING_TIME = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
    ASN1ObjectIdentifier MESSAGE_DIGEST = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
    ASN1ObjectIdentifier RSA_SIGNATURE = PKCSObjectIdentifiers.rsaEncryption;
    ASN1ObjectIdentifier MD5 = PKCSObjectIdentifiers.md5;
    ASN1ObjectIdentifier MD5_ALTERNATE = PKCSObjectIdentifiers.md5WithRSAEncryption;
    ASN1ObjectIdentifier SHA1_ALTERNATE = PKCSObjectIdentifiers.sha1WithRSAEncryption;
}
