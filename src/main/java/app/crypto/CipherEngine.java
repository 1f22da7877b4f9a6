/*
 * Contract for cipher engines: set direction and key, then transform bytes.
 */
package app.crypto;

public interface CipherEngine
{
    int getBlockSize();
    int getOutputSize();
    byte[] processBytes(byte[] input, int offset, int len) throws CipherException;
    void init(boolean isEncryption, KeyMaterial keyMaterial);
}
