/*
 * Byte array equality delegated to Arrays.equals, which compares length, then each byte.
 */
package util;

import java.util.Arrays;

public class ArrayUtil {

    /**
     * 兩陣列長度與內容皆相同 (皆為 null 亦視為相同)
     */
    public static boolean isEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
