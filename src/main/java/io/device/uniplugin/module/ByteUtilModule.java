/*
 * Converts a byte array passed from JavaScript into text and returns it in the plugin's JSON
 * result shape. The charset methods decode the whole array with one charset, while bytesToHex and
 * bytesToDecimalString write each byte as digits. Every method rejects a null or empty array with
 * a fail result before doing any work. The methods that name a charset catch any exception, such
 * as an unknown charset name, and return its message as a fail result.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteUtilModule extends UniModule {
    private final String TAG = "ByteUtilModule";


    /**
     * 将字节数组转换为ASCII字符串。
     *
     * @param bytes 字节数组。
     * @return ASCII字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToAsciiString(byte[] bytes) {
        // Null and zero length both give the same "bytes is empty" failure, so a caller cannot
        // tell them apart.
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        // new String(bytes) decodes with the platform default charset rather than a named one, and
        // there is no try block, so no exception is turned into a fail result here.
        return CallBackJson.onSuccess(new String(bytes));

    }

    /**
     * 将字节数组转换为GB2312字符串。
     *
     * @param bytes 字节数组。
     * @return GB2312字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGB2312String(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            // The charset is looked up by name, so a runtime that lacks it throws
            // UnsupportedEncodingException, which the catch below returns as a fail result with
            // its message.
            String string = new String(bytes, "GB2312");
            LogUtil.i(TAG, "bytesToGB2312String bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }

    /**
     * 将字节数组转换为GB18030字符串。
     *
     * @param bytes 字节数组。
     * @return GB18030字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGB18030String(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }

        try {
            String string = new String(bytes, "GB18030");
            LogUtil.i(TAG, "bytesToGB18030String bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }

    }

    /**
     * 将字节数组转换为UTF-8字符串。
     *
     * @param bytes 字节数组。
     * @return UTF-8字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToUTF8String(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            // StandardCharsets.UTF_8 is always available, and new String with a Charset replaces
            // malformed input instead of throwing, so this path returns success for any non-empty
            // array.
            String string = new String(bytes, StandardCharsets.UTF_8);
            LogUtil.i(TAG, "bytesToUTF8String bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }

    /**
     * 将字节数组转换为GBK字符串。
     *
     * @param bytes 字节数组。
     * @return GBK字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToGBKString(byte[] bytes) {

        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            String string = new String(bytes, "GBK");
            LogUtil.i(TAG, "bytesToGBKString bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }

    }

    /**
     * 将字节数组转换为Unicode字符串。
     *
     * @param bytes 字节数组。
     * @return Unicode字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToUnicodeString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            // The runtime's charset lookup resolves the name "Unicode"; if the runtime does not
            // know that name, the catch returns the exception message.
            String string = new String(bytes, "Unicode");
            LogUtil.i(TAG, "bytesToUnicodeString bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }

    }

    /**
     * 将字节数组转换为ShiftJIS字符串。
     *
     * @param bytes 字节数组。
     * @return ShiftJIS字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToShiftJISString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            // The charset is passed by its Java name, Shift_JIS, which has an underscore that the
            // method name leaves out.
            String string = new String(bytes, "Shift_JIS");
            LogUtil.i(TAG, "bytesToShiftJISString bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }
    }

    /**
     * 将字节数组转换为ISO8859-1字符串。
     *
     * @param bytes 字节数组。
     * @return ISO8859-1字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToISO8859_1String(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the string length always equals
            // the byte count.
            String string = new String(bytes, "ISO-8859-1");
            LogUtil.i(TAG, "bytesToISO8859_1String bytes=" + Arrays.toString(bytes) + "  string=" + string);
            return CallBackJson.onSuccess(string);
        } catch (Exception e) {
            return CallBackJson.onFail(e.getMessage());
        }

    }


    /**
     * 将字节数组转换为16进制字符串。
     *
     * @param bytes 字节数组。
     * @return 16进制字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a Byte prints the unsigned value in two uppercase digits, so {0x0A,
            // (byte)0xFF} becomes "0AFF" with no separators, and the string is always twice the
            // byte count.
            sb.append(String.format("%02X", b));
        }
        LogUtil.i(TAG, "bytesToHex bytes=" + Arrays.toString(bytes) + "  string=" + sb);
        return CallBackJson.onSuccess(sb.toString());

    }

    /**
     * 将字节数组转换为10进制字符串。
     *
     * @param bytes 字节数组。
     * @return 10进制字符串。
     */
    @UniJSMethod(uiThread = false)
    public JSONObject bytesToDecimalString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return CallBackJson.onFail("bytes is empty");
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte is written unsigned in three digits, with no separators. For example,
            // {12, (byte)0xFF} gives "012255".
            sb.append(String.format("%03d", b & 0xFF));
        }
        LogUtil.i(TAG, "bytesToDecimalString bytes=" + Arrays.toString(bytes) + "  string=" + sb);
        return CallBackJson.onSuccess(sb.toString());


    }
}
