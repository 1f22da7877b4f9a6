/*
 * Holds two key materials; buildSignedMessage treats the first as public and the second as
 * private.
 */
package app.crypto;

public class ParameterPair
{
    /**
     * Neither field is reassigned after construction, since there are no setters.
     */
    private KeyMaterial first;
    private KeyMaterial second;
    
    public ParameterPair(KeyMaterial first, KeyMaterial second)
    {
        this.first = first;
        this.second = second;
    }

    public KeyMaterial getSecond()
    {
        return second;
    }

    public KeyMaterial getFirst()
    {
        return first;
    }
}
