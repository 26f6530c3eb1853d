package io.device.uniplugin.utils;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * An empty or null string has no non-hex character, so it passes: setFilter lets empty data
     * through when cnt is 0, and the other callers check isEmpty first.
     */
    public static boolean isHexString(String str) {
        return isEmpty(str) || str.matches("[0-9A-Fa-f]+");
    }
}
