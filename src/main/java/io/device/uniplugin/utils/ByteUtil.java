package io.device.uniplugin.utils;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes barcode bytes in a named format: "Default" (the platform charset), the charsets that
 * ByteUtilModule offers, "Hex" and "Decimal" (as ByteUtilModule writes them).
 */
public class ByteUtil {
    private static final List<String> CHARSETS = Arrays.asList("ASCII", "GB2312", "GB18030", "UTF-8", "GBK",
            "Unicode", "Shift_JIS", "ISO-8859-1");

    public static boolean isSupportDecodeFormat(String decodeFormat) {
        return "Default".equals(decodeFormat) || "Hex".equals(decodeFormat) || "Decimal".equals(decodeFormat)
                || CHARSETS.contains(decodeFormat);
    }

    /**
     * Null bytes give null; an unsupported format decodes as "Default".
     */
    public static String byteToStringByDecodeFormat(byte[] bytes, String decodeFormat) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if ("Hex".equals(decodeFormat)) {
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        }
        if ("Decimal".equals(decodeFormat)) {
            for (byte b : bytes) {
                sb.append(String.format("%03d", b & 0xFF));
            }
            return sb.toString();
        }
        if (CHARSETS.contains(decodeFormat)) {
            return new String(bytes, Charset.forName(decodeFormat));
        }
        return new String(bytes);
    }
}
