/*
 * Wraps a raw RSA CipherEngine with PKCS#1 v1.5 block padding. init records the direction and the
 * key kind and passes both on to the engine. processBytes then handles one block per call: it pads
 * before encryption or strips the padding after decryption. Block and output sizes are the
 * engine's own, less HEADER_LENGTH on the side that carries padding. init must run before any
 * other call, and a random source exists only for public-key encryption.
 */
package encodings;

import java.security.SecureRandom;

import app.crypto.CipherEngine;
import app.crypto.CipherException;
import app.crypto.KeyMaterial;

/**
 * PKCS#1 v1.5 padding around an RSA engine. A private key pads with block type 1 (0xFF bytes,
 * as for signatures), a public key with block type 2 (random non-zero bytes). At least eight
 * padding bytes are used, so a block holds up to the modulus size less eleven bytes.
 */
public class PaddedRsaCipher implements CipherEngine
{
    /**
     * Bytes reserved for padding and taken off the engine's size on the padded side.
     */
    private static final int HEADER_LENGTH = 10;
    
    private CipherEngine engine;
    private boolean isEncryption;
    private boolean isPrivateKey;
    /**
     * Created only for public-key encryption; the 0xFF fill of a private key needs no randomness,
     * so it stays null otherwise.
     */
    private SecureRandom random;
    
    public PaddedRsaCipher(CipherEngine engine)
    {
        this.engine = engine;
    }
    
    public void init(boolean isEncryption, KeyMaterial keyMaterial)
    {
        this.isEncryption = isEncryption;
        this.isPrivateKey = keyMaterial.isPrivate();
        
        if (isEncryption && !isPrivateKey)
            random = new SecureRandom();
        
        engine.init(isEncryption, keyMaterial);
    }
    
    public int getBlockSize()
    {
        int size = engine.getBlockSize();
        
        // For a 1024-bit modulus the engine accepts 127 bytes when encrypting, so this reports
        // 117; when decrypting, the engine's full input size is kept.
        return isEncryption ? size - HEADER_LENGTH : size;
    }
    
    public int getOutputSize()
    {
        int size = engine.getOutputSize();
        
        // Decrypting with a 1024-bit modulus: the engine yields 127 bytes, so this reports 117.
        return isEncryption ? size : size - HEADER_LENGTH;
    }
    
    public byte[] processBytes(byte[] input, int offset, int len) throws CipherException
    {
        return isEncryption ? encodeBlock(input, offset, len) : decodeBlock(input, offset, len);
    }
    
    private byte[] encodeBlock(byte[] input, int offset, int len) throws CipherException
    {
        if (len > getBlockSize())
            throw new CipherException("input data too large");
        
        // The leading zero byte is left out: the engine's block is one byte shorter than the modulus
        byte[] block = new byte[engine.getBlockSize()];
        // Example: a 127-byte block carrying 20 bytes of data puts the separator at 106. Padding
        // then fills indexes 1 to 105, and the data fills 107 to 126.
        int separator = block.length - len - 1;
        
        if (isPrivateKey)
        {
            block[0] = 0x01;
            
            for (int i = 1; i < separator; i++)
                block[i] = (byte) 0xFF;
        }
        else
        {
            block[0] = 0x02;
            
            for (int i = 1; i < separator; i++)
            {
                // Each byte starts as zero and is redrawn until it is non-zero, because a zero
                // here would be read as the separator when decoding.
                while (block[i] == 0)
                    block[i] = (byte) random.nextInt();
            }
        }
        
        block[separator] = 0x00;
        System.arraycopy(input, offset, block, separator + 1, len);
        
        // The whole block, sized to the engine's input, goes to the engine in one call.
        return engine.processBytes(block, 0, block.length);
    }
    
    private byte[] decodeBlock(byte[] input, int offset, int len) throws CipherException
    {
        byte[] block = engine.processBytes(input, offset, len);
        
        // A private key undoes a public key's type 2 block, a public key a private key's type 1
        byte type = isPrivateKey ? (byte) 0x02 : (byte) 0x01;
        
        // With its leading zero dropped by the engine, a well-formed block is exactly
        // getOutputSize long and starts with the expected type byte.
        if (block.length != engine.getOutputSize() || block[0] != type)
            throw new CipherException("unknown block type");
        
        int separator = 1;
        
        // The scan stops at the first zero byte. In type 1 every byte before it must be 0xFF,
        // while in type 2 any non-zero byte passes.
        while (separator < block.length && block[separator] != 0)
        {
            if (type == 0x01 && block[separator] != (byte) 0xFF)
                throw new CipherException("block padding incorrect");
            
            separator++;
        }
        
        // The decode fails when no separator was found or when fewer than eight padding bytes come
        // before it; e.g. a separator at index 5 leaves only four.
        if (separator >= block.length || separator - 1 < 8)
            throw new CipherException("no data in block");
        
        // The data is everything after the separator; with a 127-byte block and the separator at
        // 106, that is 20 bytes.
        byte[] output = new byte[block.length - separator - 1];
        
        System.arraycopy(block, separator + 1, output, 0, output.length);
        
        return output;
    }
}
