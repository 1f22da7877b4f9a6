/*
 * A raw RSA transform over BigInteger, with no padding. init stores the direction and casts the
 * key material to RsaKey, so any other KeyMaterial fails there with ClassCastException. Block and
 * output sizes derive from the modulus length in bytes. processBytes reads the input as an
 * unsigned big-endian number and checks that it is below the modulus. It then raises the number to
 * the key's exponent and returns a fixed-width block when encrypting or a minimal one when
 * decrypting.
 */
package engines;

import java.math.BigInteger;

import app.crypto.CipherEngine;
import app.crypto.CipherException;
import app.crypto.KeyMaterial;
import params.RsaKey;

/**
 * Raw RSA: one block in, the block raised to the key's exponent modulo its modulus out. Blocks
 * going in are at most one byte shorter than the modulus on encryption; blocks coming out of a
 * decryption drop their leading zeros.
 */
public class RsaCore implements CipherEngine
{
    private RsaKey key;
    private boolean isEncryption;
    
    public void init(boolean isEncryption, KeyMaterial keyMaterial)
    {
        this.isEncryption = isEncryption;
        this.key = (RsaKey) keyMaterial;
    }
    
    public int getBlockSize()
    {
        // The modulus length in bytes, rounded up: a 1024-bit modulus gives 128, so input blocks
        // are 127 bytes when encrypting and 128 when decrypting.
        int size = (key.getModulus().bitLength() + 7) / 8;
        
        return isEncryption ? size - 1 : size;
    }
    
    public int getOutputSize()
    {
        int size = (key.getModulus().bitLength() + 7) / 8;
        
        // Mirrors getBlockSize: for a 1024-bit modulus this gives 128 bytes out when encrypting
        // and 127 when decrypting.
        return isEncryption ? size : size - 1;
    }
    
    public byte[] processBytes(byte[] input, int offset, int len) throws CipherException
    {
        // Checked before the size calls, which would otherwise fail on the null key.
        if (key == null)
            throw new CipherException("RSA engine not initialised");
        
        // Allows one byte beyond the block size; the comparison with the modulus below is what
        // finally bounds the input.
        if (len > getBlockSize() + 1)
            throw new CipherException("input too large for RSA cipher");
        
        // Signum 1 reads the bytes as unsigned, so a leading 0x80 or higher is not taken as
        // negative.
        BigInteger value = new BigInteger(1, copyOf(input, offset, len));
        
        if (value.compareTo(key.getModulus()) >= 0)
            throw new CipherException("input too large for RSA cipher");
        
        byte[] output = value.modPow(key.getExponent(), key.getModulus()).toByteArray();
        
        if (isEncryption)
        {
            // Fixed width: left-padded with zeros to the size of the modulus
            byte[] block = new byte[getOutputSize()];
            // toByteArray can return one byte more than the block, a sign byte, or fewer bytes for
            // small results. The copy keeps the last bytes and right-aligns them: a 129-byte
            // result skips index 0, and a 126-byte result lands at offset 2.
            int start = Math.max(0, output.length - block.length);
            
            System.arraycopy(output, start, block, block.length - (output.length - start), output.length - start);
            
            return block;
        }
        
        // Drop the sign byte BigInteger may put in front
        if (output[0] == 0 && output.length > 1)
            return copyOf(output, 1, output.length - 1);
        
        return output;
    }
    
    private static byte[] copyOf(byte[] input, int offset, int len)
    {
        byte[] block = new byte[len];
        
        System.arraycopy(input, offset, block, 0, len);
        
        return block;
    }
}
