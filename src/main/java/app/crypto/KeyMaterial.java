/*
 * Key material that records only whether it is private or public.
 */
package app.crypto;

public class KeyMaterial
{
    private boolean privateKey;
    
    public KeyMaterial(boolean privateKey)
    {
        this.privateKey = privateKey;
    }

    public boolean isPrivate()
    {
        return privateKey;
    }
}
