package app.crypto;

import asn1.Asn1Encodable;
import asn1.Asn1InputStream;
import asn1.Asn1Integer;
import asn1.Asn1Null;
import asn1.Asn1Sequence;
import asn1.BitString;
import asn1.DerEncodableVector;
import asn1.DerOutputStream;
import asn1.DerSet;
import asn1.EncodableVector;
import asn1.ObjectIdentifier;
import asn1.OctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import certs.CertificateProvider;
import digests.Md5Hash;
import digests.Sha1Hash;
import encoders.Base64Codec;
import encodings.PaddedRsaCipher;
import engines.RsaCore;
import oids.DigestOids;
import params.RsaKey;
import pkcs.Attribute;
import pkcs.ContentInfo;
import pkcs.IssuerSerial;
import pkcs.PkcsIdentifiers;
import pkcs.RequestInfo;
import pkcs.SignedData;
import pkcs.SignedRequest;
import pkcs.SignerInfo;
import x509.AlgorithmId;
import x509.CertHolder;
import x509.DistinguishedName;
import x509.PublicKeyInfo;
import x509.RsaPublicKey;
import x509.Time;

public class CmsSignatureUtil
{
    public static final int SIGNED_CMS = 0x8000;
    
    public static final int INCLUDE_SIGNED_ATTRIBUTES = 0x2000;
    public static final int NO_ATTACHED_CONTENT = 0x0400;
    
    public static final int HASH_IS_MD5 = 0x1000;    
    
    public static String encodeBase64Lines(byte[] input, int linesize)
    {           
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String result;

        if (input == null || input.length == 0)
            return "";
        
        input = Base64Codec.encode(input);
        
        // Without a usable line size the encoding is returned on a single line
        if (linesize <= 0 || linesize % 4 > 0)
            return new String(input);
        
        int offset = 0;
        
        while (offset + linesize <= input.length)
        {
            output.write(input, offset, linesize);
            output.write("\r\n".getBytes(), 0, 2);            
            offset += linesize;
        }
        
        output.write(input, offset, input.length - offset);
        result = output.toString();
        
        return result;
    }
    
    public static String formatDate(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTime(date);
        
        return formatCalendar(calendar);
    }
    
    public static String buildSignedMessage(String dateString, ParameterPair parameterPair)
    {
        RsaKey rsaPair;      
        Hashtable<ObjectIdentifier, String> attributeSet;        
        ObjectIdentifier id_sha1 = new ObjectIdentifier("1.2.840.113549.1.1.5");
        ObjectIdentifier id_rsa = new ObjectIdentifier("1.2.840.113549.1.1.1"); // OBJECT IDENTIFIER rsaEncryption (PKCS #1)
                
        BitString asn1SigBytes = null;
        DerSet tbsExtensions = null;
        AlgorithmId signatureAlg = new AlgorithmId(id_sha1, null);
        AlgorithmId algorithmId = new AlgorithmId(id_rsa, null);
        tbsExtensions = new DerSet();
        
        RsaKey rsaPrivateKey = (RsaKey) parameterPair.getSecond();
        rsaPair = (RsaKey) parameterPair.getFirst();        
        RsaPublicKey pem_bytes = new RsaPublicKey(rsaPair.getModulus(), rsaPair.getExponent());
                
        attributeSet = new Hashtable<ObjectIdentifier, String>();                
        attributeSet.put(DistinguishedName.COMMON_NAME, dateString);
        DistinguishedName subject = new DistinguishedName(attributeSet);
        
        RequestInfo tbsCertificate = new RequestInfo(subject, new PublicKeyInfo(algorithmId, pem_bytes.toAsn1Object()), tbsExtensions);
        
        try
        {            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DerOutputStream tbsEncoder = new DerOutputStream(bos);
            
            tbsEncoder.writeObject(tbsCertificate);
            
            byte[] sigBytes = signSha1Digest(bos.toByteArray(), rsaPrivateKey);
                        
            asn1SigBytes = new BitString(sigBytes);
        }  
        catch (Exception ex) {}
        
        SignedRequest certificate = new SignedRequest(tbsCertificate, signatureAlg, asn1SigBytes);
        
        String base64Payload = "";
        
        try
        {
            base64Payload = encodeBase64(certificate.getDerEncoded());        
        }
        catch (Exception ex) {}
        
        return base64Payload;
    }
    
    private static String padTwoDigits(int digit)
    {
        String s;
        String result;
        
        s = Integer.toString(digit);        
        result = (s.length() == 1) ? "0" + s : s;
                
        return result;
    }
    
    public static String formatCalendar(Calendar calendar)
    {
        String dateString = "";

        dateString += padTwoDigits(calendar.get(Calendar.YEAR));
        dateString += padTwoDigits(calendar.get(Calendar.MONTH) + 1);
        dateString += padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        dateString += padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        dateString += padTwoDigits(calendar.get(Calendar.MINUTE));
        dateString += padTwoDigits(calendar.get(Calendar.SECOND));

        return dateString;
    }

    public static String getCommonName(CertHolder x509)
    {
        String name;
        
        name = x509.getSubject().getValues(DistinguishedName.COMMON_NAME).toString();
        
        if (name.startsWith("["))
            name = name.substring(1, name.length() - 1);
        
        return name;
    }
    
    public static CertHolder parseCertificate(byte[] derBytes) throws IOException
    {       
        CertHolder x509;
        Asn1InputStream parser = new Asn1InputStream(derBytes);
        
        x509 = new CertHolder((Asn1Sequence) parser.readObject());
            
        return x509;
    }
    
    public static byte[] md5Digest(byte[] input)
    {      
        byte[] output;        
        Md5Hash hashAlg;
        
        hashAlg = new Md5Hash();
        output = new byte[hashAlg.getDigestSize()];
        
        hashAlg.reset();
        hashAlg.update(input, 0, input.length);
       
        hashAlg.doFinal(output, 0);
        
        return output;
    }
    
    public static String createCmsSignature(byte[] packagedContent, RsaKey privateKey, CertificateProvider args, int options)
    {      
        Asn1Integer version;
        EncodableVector digestAlgorithms;
        DerSet digestAlgSet;
        OctetString content;
        ContentInfo encapContentInfo;
        EncodableVector certificates;
        DerSet certSet;
        
        Asn1Integer signerInfoVersion;
        IssuerSerial sid;
        
        AlgorithmId digestAlgId;
        AlgorithmId signatureAlgId; 
        ObjectIdentifier content_type;
    
        EncodableVector signedAttributes;
        DerSet signedAttributesSet;

        OctetString encryptedDigest;
        
        SignerInfo signerInfo;
        EncodableVector signerInfos;
        DerSet signerInfosSet;
        SignedData signedData;
        Asn1Encodable contentInfo;    
        
        CertHolder cert;
        
// 1. Construct signedData object
// 2. Construct contentInfo object
// 3. Return the Base64 encoded content info to caller.
        
        if (packagedContent == null || packagedContent.length == 0)
            return null;
 
        version = new Asn1Integer(1);
        
        content_type = PkcsIdentifiers.DATA;
                
        digestAlgorithms = new DerEncodableVector();
        
        boolean signedCms = (options & SIGNED_CMS) == SIGNED_CMS;        
        boolean useMd5 = (options & HASH_IS_MD5) == HASH_IS_MD5;
        
        if (signedCms)
        {
            if (useMd5)
                digestAlgId = new AlgorithmId(PkcsIdentifiers.MD5_ALTERNATE, new Asn1Null());
            else
                digestAlgId = new AlgorithmId(PkcsIdentifiers.SHA1_ALTERNATE, new Asn1Null());
        }
        else
        {
            if (useMd5)
                digestAlgId = new AlgorithmId(PkcsIdentifiers.MD5, new Asn1Null());
            else
                digestAlgId = new AlgorithmId(DigestOids.SHA1, new Asn1Null());
        }        

        digestAlgorithms.add(digestAlgId);
        digestAlgSet = new DerSet(digestAlgorithms);

        content = ((options & NO_ATTACHED_CONTENT) != NO_ATTACHED_CONTENT) ? new OctetString(packagedContent) : null;
        encapContentInfo = new ContentInfo(content_type, content);

        certificates = new DerEncodableVector();
        cert = args.getCertificate();        
        certificates.add(cert);
        
        certSet = new DerSet(certificates);
        
        signerInfoVersion = new Asn1Integer(1);        
        sid = new IssuerSerial(cert.getIssuer(), cert.getSerialNumber());
                
        if (signedCms)
        {
            if (useMd5)
                digestAlgId = new AlgorithmId(PkcsIdentifiers.MD5_ALTERNATE, new Asn1Null());
            else
                digestAlgId = new AlgorithmId(PkcsIdentifiers.SHA1_ALTERNATE, new Asn1Null());
        }
        else
        {
            if (useMd5)
                digestAlgId = new AlgorithmId(PkcsIdentifiers.MD5, new Asn1Null());
            else
                digestAlgId = new AlgorithmId(DigestOids.SHA1, new Asn1Null());
        }
        
        signedAttributes = new DerEncodableVector();        
        signedAttributes.add(new Attribute(PkcsIdentifiers.CONTENT_TYPE, new DerSet(content_type)));
        signedAttributes.add(new Attribute(PkcsIdentifiers.SIGNING_TIME, new DerSet(new Time(Calendar.getInstance().getTime()))));
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {}        
        
        byte[] har = null;
        
        if (useMd5)
            har = md5Digest(packagedContent);
        else
            har = sha1Digest(packagedContent);
        
        signedAttributes.add(new Attribute(PkcsIdentifiers.MESSAGE_DIGEST, new DerSet(new OctetString(har))));

        signedAttributesSet = null;        
        byte[] bytesToSign = packagedContent;
        
        // With signed attributes present, the encoded attribute set is what gets signed
        if ((options & INCLUDE_SIGNED_ATTRIBUTES) == INCLUDE_SIGNED_ATTRIBUTES)
        {
            signedAttributesSet = new DerSet(signedAttributes);
            
            bytesToSign = signedAttributesSet.getEncoded();
        }
        
        signatureAlgId = new AlgorithmId(PkcsIdentifiers.RSA_SIGNATURE, new Asn1Null());
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {} 
                
        byte[] signature = useMd5 ? signMd5Digest(bytesToSign, privateKey) : signSha1Digest(bytesToSign, privateKey);
        
        if (signature == null || signature.length == 0)
            return null;
        
        encryptedDigest = new OctetString(signature);
        
        signerInfo = new SignerInfo(signerInfoVersion, sid, 
            digestAlgId, signedAttributesSet,
            signatureAlgId, encryptedDigest, null);
                
        signerInfos = new DerEncodableVector();
        signerInfos.add(signerInfo);
        signerInfosSet = new DerSet(signerInfos);

        signedData = new SignedData(
        version, digestAlgSet,
                encapContentInfo,
                certSet, null, signerInfosSet);

        contentInfo = new ContentInfo(
        PkcsIdentifiers.SIGNED_DATA,
        signedData);
        
        try
        {
            Thread.sleep(8);
        }
        catch (Exception ex) {}
        
        return encodeBase64Lines(contentInfo.getEncoded(), -1);
    }

    public static byte[] rsaEncryptBlock(RsaKey key, byte[] unpaddedNum) throws CipherException
    {
        PaddedRsaCipher engine = new PaddedRsaCipher(new RsaCore());
        
        engine.init(true, key);
        
        return engine.processBytes(unpaddedNum, 0, unpaddedNum.length);
    }
    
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
    
    public static byte[] signSha1Digest(byte[] packagedContent, RsaKey privateKey)
    {       
        byte[] res = null; 
        
        // DER-encoded DigestInfo header for a SHA-1 hash
        byte[] digestInfoPrefix =
          {
             0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
        };

        byte[] digest = sha1Digest(packagedContent);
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
    
    public static byte[] sha1Digest(byte[] text)
    {               
        byte[] res;
        Sha1Hash digest;
        
        digest = new Sha1Hash();
        res = new byte[digest.getDigestSize()];
        
        digest.reset();        
        digest.update(text, 0, text.length);
        digest.doFinal(res, 0);        
        
        return res;
    }
    
    public static String encodeBase64(byte[] input)
    {
        return encodeBase64Lines(input, 80);
    }
    
    public static String formatNotBefore(CertHolder x509) 
    {
        String result;        
        
        result = formatDate(x509.getStartDate().getDate());
        
        return result;
    }   
    
    public static String formatNotAfter(CertHolder x509)
    {
        String result;        
        
        result = formatDate(x509.getEndDate().getDate());
        
        return result;
    }
    
    public static String getSerialNumberHex(CertHolder x509)
    {
        String hex = null;
        
        hex = x509.getTbsCertificate().getSerialNumber().getValue().toString(16).toUpperCase();
        
        return hex;
    }
    
    public static RsaPublicKey getRsaPublicKey(CertHolder x509)
    {
        Asn1Sequence publicKey;
        RsaPublicKey rsaParams = null;
                        
            try
            {
                publicKey = (Asn1Sequence) x509.getPublicKeyInfo().getPublicKey();
                rsaParams = new RsaPublicKey(publicKey);
            }
            catch (Exception ignore) {}
 
        return rsaParams;
    }
}
