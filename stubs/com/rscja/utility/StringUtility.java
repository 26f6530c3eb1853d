// Stand-in for the handheld's device SDK: its string helper (bytes to upper-case hex).
package com.rscja.utility;

public class StringUtility {
    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
