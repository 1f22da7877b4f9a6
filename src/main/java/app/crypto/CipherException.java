/*
 * Checked failure raised by cipher engines while processing bytes.
 */
package app.crypto;

public class CipherException extends CryptoException
{    
    public CipherException(String ex)
    {
        super(ex);
    }
}
