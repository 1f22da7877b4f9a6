/*
 * Signs data with RSA and wraps the result in CMS SignedData or PKCS#10 certification-request
 * structures, and also reads fields out of X.509 certificates. All signing goes through
 * signSha1Digest or signMd5Digest: each hashes the bytes, prepends a DigestInfo header and passes
 * the block to rsaEncryptBlock with the private key. createCmsSignature and buildSignedMessage
 * wrap that signature in ASN.1 objects, DER-encode them and Base64 the result through
 * encodeBase64Lines. Every method is static and keeps no shared state, and each call creates its
 * own digest and cipher objects.
 */
package app.crypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import certs.CertificateProvider;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;
import encodings.PaddedRsaCipher;
import engines.RsaCore;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import params.RsaKey;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.Time;

public class CmsSignatureUtil
{
    /**
     * Option bit for createCmsSignature: the digest algorithm identifiers use the combined
     * RSA-with-hash identifiers instead of the bare hash identifiers.
     */
    public static final int SIGNED_CMS = 0x8000;
    
    /**
     * Option bit: put contentType, signingTime and messageDigest into the SignerInfo and sign
     * their DER encoding instead of the raw content.
     */
    public static final int INCLUDE_SIGNED_ATTRIBUTES = 0x2000;
    /**
     * Option bit: leave the content out of the encapsulated ContentInfo, giving a detached
     * signature; the digest is still computed over that content.
     */
    public static final int NO_ATTACHED_CONTENT = 0x0400;
    
    /**
     * Option bit: hash with MD5 instead of SHA-1, both for the message digest and for the signed
     * DigestInfo.
     */
    public static final int HASH_IS_MD5 = 0x1000;    
    
    /**
     * Base64-encodes the input and splits it into lines of linesize characters joined by CRLF; the
     * last, possibly shorter, line gets no CRLF.
     */
    public static String encodeBase64Lines(byte[] input, int linesize)
    {           
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Null or empty input yields an empty string, not an encoding of nothing.
        if (input == null || input.length == 0)
            return "";
        
        input = Base64.encode(input);
        
        // Without a usable line size the encoding is returned on a single line
        if (linesize <= 0 || linesize % 4 > 0)
            return new String(input);
        
        int offset = 0;
        
        // With linesize 80 and 100 encoded characters, one 80-character line is written with CRLF
        // and the 20 left are written below; if there are exactly 160, both lines end in CRLF and
        // the final write adds nothing.
        while (offset + linesize <= input.length)
        {
            output.write(input, offset, linesize);
            output.write("\r\n".getBytes(), 0, 2);            
            offset += linesize;
        }
        
        // Writes the remaining tail, which is shorter than linesize and may be empty.
        output.write(input, offset, input.length - offset);
        
        return output.toString();
    }
    
    /**
     * Renders the date in the default time zone as a fourteen-digit yyyyMMddHHmmss string through
     * formatCalendar.
     */
    public static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTime(date);
        
        return formatCalendar(calendar);
    }
    
    /**
     * Builds a PKCS#10 request whose subject is CN=dateString, using the pair's first entry as the
     * RSA public key and its second as the private key, and returns it as Base64 split into
     * 80-character lines. If either entry is not an RsaKey, the cast throws ClassCastException.
     */
    public static String buildSignedMessage(String dateString, ParameterPair parameterPair) throws IOException
    {
        RsaKey rsaPublicKey;      
        Hashtable<ASN1ObjectIdentifier, String> attributeSet;        
                
        DERBitString asn1SigBytes = null;
        DERSet tbsExtensions = null;
        // The request is declared as sha1WithRSAEncryption, which matches the signSha1Digest call
        // used to sign it below.
        AlgorithmIdentifier signatureAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, null);
        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
        tbsExtensions = new DERSet();
        
        RsaKey rsaPrivateKey = (RsaKey) parameterPair.getSecond();
        rsaPublicKey = (RsaKey) parameterPair.getFirst();        
        RSAPublicKeyStructure publicKeyStructure = new RSAPublicKeyStructure(rsaPublicKey.getModulus(), rsaPublicKey.getExponent());
                
        attributeSet = new Hashtable<ASN1ObjectIdentifier, String>();                
        // The subject holds only a CN attribute, whose value is the caller's date string.
        attributeSet.put(X509Name.CN, dateString);
        X509Name subject = new X509Name(attributeSet);
        
        // The attribute set is an empty DERSet, so the request carries no extensions.
        CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, new SubjectPublicKeyInfo(algorithmId, publicKeyStructure.toASN1Primitive()), tbsExtensions);
        
        try
        {            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ASN1OutputStream tbsEncoder = ASN1OutputStream.create(bos, ASN1Encoding.DER);
            
            tbsEncoder.writeObject(requestInfo);
            
            // The DER encoding of the request info is exactly what gets signed; any failure here,
            // including one caused by a null signature, surfaces as an IOException.
            byte[] sigBytes = signSha1Digest(bos.toByteArray(), rsaPrivateKey);
                        
            asn1SigBytes = new DERBitString(sigBytes);
        }  
        catch (Exception ex)
        {
            throw new IOException("signing the request info failed", ex);
        }
        
        // Assembles the final request from the signed info, the algorithm and the signature bits.
        CertificationRequest request = new CertificationRequest(requestInfo, signatureAlg, asn1SigBytes);
        
        String base64Payload = "";
        
        try
        {
            // If DER encoding fails here, the exception is dropped and the empty string is
            // returned.
            base64Payload = encodeBase64(request.getEncoded(ASN1Encoding.DER));        
        }
        catch (Exception ex) {}
        
        return base64Payload;
    }
    
    /**
     * Left-pads a single-digit number with a zero, so 7 becomes "07" while 12 and a four-digit
     * year stay unchanged.
     */
    private static String padTwoDigits(int digit)
    {
        String s;
        
        s = Integer.toString(digit);        
                
        return (s.length() == 1) ? "0" + s : s;
    }
    
    /**
     * Concatenates year, month, day, hour, minute and second, each at least two digits, with no
     * separators.
     */
    public static String formatCalendar(Calendar calendar)
    {
        String dateString = "";

        dateString += padTwoDigits(calendar.get(Calendar.YEAR));
        // Calendar months count from zero, so one is added to get 01 through 12.
        dateString += padTwoDigits(calendar.get(Calendar.MONTH) + 1);
        dateString += padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        dateString += padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        dateString += padTwoDigits(calendar.get(Calendar.MINUTE));
        dateString += padTwoDigits(calendar.get(Calendar.SECOND));

        return dateString;
    }

    /**
     * Returns the subject's CN value or values as one string.
     */
    public static String getCommonName(X509CertificateStructure x509)
    {
        String name;
        
        name = X509Name.getInstance(x509.getSubject()).getValues(X509Name.CN).toString();
        
        // The value list's toString wraps the values in square brackets, which are stripped;
        // several CNs come back comma-separated.
        if (name.startsWith("["))
            name = name.substring(1, name.length() - 1);
        
        return name;
    }
    
    /**
     * Parses only the first ASN.1 object in the bytes; if that object is not a SEQUENCE, the cast
     * throws ClassCastException.
     */
    public static X509CertificateStructure parseCertificate(byte[] derBytes) throws IOException
    {       
        ASN1InputStream parser = new ASN1InputStream(derBytes);
        
        return new X509CertificateStructure((ASN1Sequence) parser.readObject());
    }
    
    /**
     * One-shot MD5 over the whole array, returning 16 bytes; null input throws.
     */
    public static byte[] md5Digest(byte[] input)
    {      
        byte[] output;        
        MD5Digest hashAlg;
        
        hashAlg = new MD5Digest();
        output = new byte[hashAlg.getDigestSize()];
        
        hashAlg.reset();
        hashAlg.update(input, 0, input.length);
       
        hashAlg.doFinal(output, 0);
        
        return output;
    }
    
    /**
     * Builds a CMS ContentInfo of type signedData with one certificate and one signer, and returns
     * it as single-line Base64. It returns null when the content is empty or when signing yields
     * no bytes. Example: options 0xA000 sets SIGNED_CMS and INCLUDE_SIGNED_ATTRIBUTES, so SHA-1 is
     * used, the identifier is sha1WithRSAEncryption, the content is attached and the attribute set
     * is what gets signed.
     */
    public static String createCmsSignature(byte[] packagedContent, RsaKey privateKey, CertificateProvider certProvider, int options) throws IOException
    {      
        ASN1Integer version;
        ASN1EncodableVector digestAlgorithms;
        DERSet digestAlgSet;
        DEROctetString content;
        ContentInfo encapContentInfo;
        ASN1EncodableVector certificates;
        DERSet certSet;
        
        ASN1Integer signerInfoVersion;
        IssuerAndSerialNumber sid;
        
        AlgorithmIdentifier digestAlgId;
        AlgorithmIdentifier signatureAlgId; 
        ASN1ObjectIdentifier content_type;
    
        ASN1EncodableVector signedAttributes;
        DERSet signedAttributesSet;

        DEROctetString encryptedDigest;
        
        SignerInfo signerInfo;
        ASN1EncodableVector signerInfos;
        DERSet signerInfosSet;
        SignedData signedData;
        ASN1Encodable contentInfo;    
        
        X509CertificateStructure cert;
        
// 1. Construct signedData object
// 2. Construct contentInfo object
// 3. Return the Base64 encoded content info to caller.
        
        if (packagedContent == null || packagedContent.length == 0)
            return null;
 
        version = new ASN1Integer(1);
        
        content_type = PKCSObjectIdentifiers.data;
                
        digestAlgorithms = new ASN1EncodableVector();
        
        // Flags are tested by masking, so unrelated bits in options are ignored.
        boolean signedCms = (options & SIGNED_CMS) == SIGNED_CMS;        
        boolean useMd5 = (options & HASH_IS_MD5) == HASH_IS_MD5;
        
        // The algorithm placed in the SignedData digestAlgorithms set depends on both the
        // SIGNED_CMS and HASH_IS_MD5 bits.
        if (signedCms)
        {
            if (useMd5)
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption, DERNull.INSTANCE);
            else
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        }
        else
        {
            if (useMd5)
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
            else
                digestAlgId = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        }        

        digestAlgorithms.add(digestAlgId);
        digestAlgSet = new DERSet(digestAlgorithms);

        // When NO_ATTACHED_CONTENT is set, the ContentInfo carries only its data type and no
        // octets.
        content = ((options & NO_ATTACHED_CONTENT) != NO_ATTACHED_CONTENT) ? new DEROctetString(packagedContent) : null;
        encapContentInfo = new ContentInfo(content_type, content);

        certificates = new ASN1EncodableVector();
        // The provider's certificate is both embedded in the certificate set and used to identify
        // the signer by issuer and serial number.
        cert = certProvider.getCertificate();        
        certificates.add(cert);
        
        certSet = new DERSet(certificates);
        
        signerInfoVersion = new ASN1Integer(1);        
        sid = new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue());
                
        // The SignerInfo digest algorithm is chosen from the same two flags, so it matches the
        // SignedData set.
        if (signedCms)
        {
            if (useMd5)
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption, DERNull.INSTANCE);
            else
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        }
        else
        {
            if (useMd5)
                digestAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE);
            else
                digestAlgId = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
        }
        
        signedAttributes = new ASN1EncodableVector();        
        // Records the signing time from the current clock; all three attributes are built even
        // when they are not included.
        signedAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(content_type)));
        signedAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new Time(Calendar.getInstance().getTime()))));
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {}        
        
        byte[] contentDigest = null;
        
        // This digest of the content becomes the messageDigest attribute; it always covers the
        // full content, attached or not.
        if (useMd5)
            contentDigest = md5Digest(packagedContent);
        else
            contentDigest = sha1Digest(packagedContent);
        
        signedAttributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(contentDigest))));

        signedAttributesSet = null;        
        // Without INCLUDE_SIGNED_ATTRIBUTES, the raw content is signed and the SignerInfo carries
        // no attributes, because the attribute set stays null.
        byte[] bytesToSign = packagedContent;
        
        // With signed attributes present, the encoded attribute set is what gets signed
        if ((options & INCLUDE_SIGNED_ATTRIBUTES) == INCLUDE_SIGNED_ATTRIBUTES)
        {
            signedAttributesSet = new DERSet(signedAttributes);
            
            bytesToSign = signedAttributesSet.getEncoded();
        }
        
        signatureAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {} 
                
        // Hashes bytesToSign again with the selected algorithm and RSA-signs the DigestInfo; on
        // failure the helpers return null.
        byte[] signature = useMd5 ? signMd5Digest(bytesToSign, privateKey) : signSha1Digest(bytesToSign, privateKey);
        
        // A null signature from the helpers ends the method with null rather than an exception.
        if (signature == null || signature.length == 0)
            return null;
        
        encryptedDigest = new DEROctetString(signature);
        
        // The version-1 SignerInfo identifies the signer by the certificate's issuer and serial
        // number and has no unsigned attributes.
        signerInfo = new SignerInfo(signerInfoVersion, sid, 
            digestAlgId, signedAttributesSet,
            signatureAlgId, encryptedDigest, null);
                
        signerInfos = new ASN1EncodableVector();
        signerInfos.add(signerInfo);
        signerInfosSet = new DERSet(signerInfos);

        signedData = new SignedData(
        version, digestAlgSet,
                encapContentInfo,
                certSet, null, signerInfosSet);

        contentInfo = new ContentInfo(
        PKCSObjectIdentifiers.signedData,
        signedData);
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {}
        
        // Passing -1 makes encodeBase64Lines return the encoding on one line, with no CRLF breaks.
        return encodeBase64Lines(contentInfo.toASN1Primitive().getEncoded(), -1);
    }

    /**
     * Creates a fresh padded RSA cipher each call, initializes it for the encrypt direction with
     * the given key and processes the whole input in a single call; with a private key this
     * produces the signature value.
     */
    public static byte[] rsaEncryptBlock(RsaKey key, byte[] unpaddedNum) throws CipherException
    {
        PaddedRsaCipher engine = new PaddedRsaCipher(new RsaCore());
        
        engine.init(true, key);
        
        return engine.processBytes(unpaddedNum, 0, unpaddedNum.length);
    }
    
    /**
     * Returns an RSA signature over the MD5 DigestInfo of the content, or null after printing the
     * stack trace if the RSA step throws.
     */
    public static byte[] signMd5Digest(byte[] packagedContent, RsaKey privateKey)
    {       
        byte[] res = null; 
        
        // DER-encoded DigestInfo header for an MD5 hash
        byte[] digestInfoPrefix =
          {
             0x30, 0x20, 0x30, 0x0c, 0x06, 0x08,
             0x2a, (byte) 0x86, 0x48, (byte) 0x86,
             (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 
        };

        byte[] digest = md5Digest(packagedContent);
        // The 18-byte header plus the 16-byte MD5 digest gives a 34-byte block for RSA.
        byte[] digestInfoFull = new byte[digestInfoPrefix.length + digest.length];
            
        System.arraycopy(digestInfoPrefix, 0, digestInfoFull, 0, digestInfoPrefix.length);
        System.arraycopy(digest, 0, digestInfoFull, digestInfoPrefix.length, digest.length);
        
        try
        {           
            res = rsaEncryptBlock(privateKey, digestInfoFull);            
        }
        catch (Exception excep)
        {
            excep.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * Returns an RSA signature over the SHA-1 DigestInfo of the content, or null after printing
     * the stack trace if the RSA step throws.
     */
    public static byte[] signSha1Digest(byte[] packagedContent, RsaKey privateKey)
    {       
        byte[] res = null; 
        
        // DER-encoded DigestInfo header for a SHA-1 hash
        byte[] digestInfoPrefix =
          {
             0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
        };

        byte[] digest = sha1Digest(packagedContent);
        // The 15-byte header plus the 20-byte SHA-1 digest gives a 35-byte block for RSA.
        byte[] digestInfoFull = new byte[digestInfoPrefix.length + digest.length];
            
        System.arraycopy(digestInfoPrefix, 0, digestInfoFull, 0, digestInfoPrefix.length);
        System.arraycopy(digest, 0, digestInfoFull, digestInfoPrefix.length, digest.length);
        
        try
        {           
            res = rsaEncryptBlock(privateKey, digestInfoFull);            
        }
        catch (Exception excep)
        {
            excep.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * One-shot SHA-1 over the whole array, returning 20 bytes; null input throws.
     */
    public static byte[] sha1Digest(byte[] text)
    {               
        byte[] res;
        SHA1Digest digest;
        
        digest = new SHA1Digest();
        res = new byte[digest.getDigestSize()];
        
        digest.reset();        
        digest.update(text, 0, text.length);
        digest.doFinal(res, 0);        
        
        return res;
    }
    
    /**
     * Base64 with CRLF-separated 80-character lines; 80 is a multiple of 4, so the splitting
     * always happens.
     */
    public static String encodeBase64(byte[] input)
    {
        return encodeBase64Lines(input, 80);
    }
    
    /**
     * Validity start and end are formatted as fourteen-digit local-time strings through
     * formatDate.
     */
    public static String formatNotBefore(X509CertificateStructure x509) 
    {
        return formatDate(x509.getStartDate().getDate());
    }   
    
    public static String formatNotAfter(X509CertificateStructure x509)
    {
        return formatDate(x509.getEndDate().getDate());
    }
    
    /**
     * Gives the serial number in uppercase hexadecimal without leading zeros; serial 255 becomes
     * "FF".
     */
    public static String getSerialNumberHex(X509CertificateStructure x509)
    {
        return x509.getTBSCertificate().getSerialNumber().getValue().toString(16).toUpperCase();
    }
    
    /**
     * Returns null instead of throwing if the subject key is not an RSA key sequence or fails to
     * parse.
     */
    public static RSAPublicKeyStructure getRsaPublicKey(X509CertificateStructure x509)
    {
        ASN1Sequence publicKey;
        RSAPublicKeyStructure rsaParams = null;
                        
            try
            {
                publicKey = (ASN1Sequence) x509.getSubjectPublicKeyInfo().getPublicKey();
                rsaParams = new RSAPublicKeyStructure(publicKey);
            }
            catch (Exception ignore) {}
 
        return rsaParams;
    }
}
