/*
 * Pairs an RSA modulus with one exponent, the private flag going to KeyMaterial; KeyHolder builds
 * the private form from a key set's modulus and private exponent.
 */
package params;

import java.math.BigInteger;

import app.crypto.KeyMaterial;

public class RsaKey extends KeyMaterial
{
    private BigInteger modulus;
    private BigInteger exponent;
    
    public RsaKey(boolean privateKey, BigInteger modulus, BigInteger exponent)
    {
        super(privateKey);
        
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getExponent()
    {
        return exponent;
    }
}
