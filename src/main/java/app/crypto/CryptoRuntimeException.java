/*
 * Unchecked counterpart to CryptoException, carrying only a message.
 */
package app.crypto;

public class CryptoRuntimeException extends RuntimeException
{    
    public CryptoRuntimeException(String ex)
    {
        super(ex);
    }
}
