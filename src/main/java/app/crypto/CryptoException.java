/*
 * Checked base exception for crypto failures; CipherException extends it.
 */
package app.crypto;

public class CryptoException extends Exception
{
    public CryptoException(String ex)
    {
        super(ex);
    }
}
