/*
 * Holds typed extras keyed by Key objects in a map that subclasses fill. Empty is a shared
 * instance whose lookups always return null, passed when a ViewModel is created without extras.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map containing `CreationExtras` passed to <br>
 * `ViewModelProvider.Factory.create`
 */
public abstract class CreationExtras
{
    /**
     * Key for the elements of `CreationExtras`
     */
    public interface Key<T>
    {
    }

    /**
     * LinkedHashMap keeps entries in insertion order; the map is exposed through getMap and filled
     * by subclasses such as MutableCreationExtras.
     */
    private final Map<Key<?>, Object> map = new LinkedHashMap<Key<?>, Object>();

    /**
     * The Map associated with this `CreationExtras`.
     */
    public final Map<Key<?>, Object> getMap()
    {
        return map;
    }

    /**
     * Returns the element associated with the given
     * <{@link Key}>.<br>
     *
     * @param key The key of the element to return
     * @return The element, or `null`, if the key is not in the map
     */
    public abstract <T> T get(Key<T> key);

    /**
     * Alternative to create an empty `CreationExtras`
     */
    public static final class Empty extends CreationExtras
    {
        /**
         * Single shared instance; its map is never written here, so copies made from it start
         * empty.
         */
        public static final Empty INSTANCE = new Empty();

        private Empty()
        {

        }

        @Override
        public <T> T get(Key<T> key)
        {
            return null;
        }
    }


}
