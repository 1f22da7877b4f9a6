/*
 * Null-or-empty check for any CharSequence, used here to reject empty preference keys.
 */
package text;

/**
 * 自定義String工具類別<br>
 */
public class StringUtils {

    /**
     * 檢查傳入的參數是否為"空字串"<br>
     *
     * @param str
     *            欲確認空字串的參數
     * @return 回傳確認結果, 當傳入參數為null或空字串時傳回<br>
     *         true, 否則會回傳false
     */
    public static boolean isEmpty(final CharSequence str)
    {
        return ((str == null) || (str.length() == 0));
    }

}
