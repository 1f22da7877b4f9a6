/*
 * One getter returning the signer's certificate as a BouncyCastle ASN.1 structure; implementers
 * choose its source.
 */
package certs;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * Hands the signer's certificate to CmsSignatureUtil.createCmsSignature, which puts it in the
 * signed data and names it as the signer.
 */
public interface CertificateProvider
{
    X509CertificateStructure getCertificate();
}
