/*
 * Writable CreationExtras that starts as a copy of another instance's entries and accepts new ones
 * through set.
 */
package viewmodel;

/**
 * 可開放修改的 CreationExtras 實作類別<br>
 *
 * @param initialExtras 指定要繼承的已存在 CreationExtras <br>
 */
public final class MutableCreationExtras extends CreationExtras
{
    public MutableCreationExtras(CreationExtras initialExtras)
    {
        super();
        // Copies the entries once, so later changes to initialExtras do not show up here, and
        // changes here do not reach it.
        getMap().putAll(initialExtras.getMap());
    }

    /**
     * Create an instance of `MutableCreationExtras`
     */
    public MutableCreationExtras()
    {
        this(CreationExtras.Empty.INSTANCE);
    }

    /**
     * Put the given `[key, element]` pair into this `MutableCreationExtras`
     */
    public <T> void set(Key<T> key, T t)
    {
        getMap().put(key, t);
    }

    @Override
    public <T> T get(CreationExtras.Key<T> key)
    {
        // Unchecked cast; a value stored through set under a Key<T> comes back as T.
        return (T) getMap().get(key);
    }
}
