/*
 * Checks that each ByteUtilModule decoder turns a byte array into text inside a reply whose code
 * is "0", and that empty or null input gives code "-1" instead.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.device.uniplugin.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilModuleTest {
    private final ByteUtilModule module = Modules.create(ByteUtilModule.class);

    /**
     * Asserts the success code before returning the message, so a failed decode fails here and not
     * as a confusing text mismatch.
     */
    private static String message(JSONObject reply) {
        assertEquals("0", reply.getString("code"));
        return reply.getString("message");
    }

    /** Y1: each decoder gives the text its charset or notation makes of the bytes. */
    @Test
    public void decodesBytesInEveryForm() {
        byte[] gbk = "中文".getBytes(Charset.forName("GBK"));
        assertEquals("Hi", message(module.bytesToAsciiString(new byte[]{72, 105})));
        assertEquals("中文", message(module.bytesToGB2312String(gbk)));
        assertEquals("中文", message(module.bytesToGB18030String(gbk)));
        assertEquals("中文", message(module.bytesToGBKString(gbk)));
        assertEquals("扫描", message(module.bytesToUTF8String("扫描".getBytes(Charset.forName("UTF-8")))));
        // The leading 0xFE 0xFF is the UTF-16 big-endian byte order mark, so the pair 0, 65
        // decodes to the single character A.
        assertEquals("A", message(module.bytesToUnicodeString(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 65})));
        assertEquals("バー", message(module.bytesToShiftJISString("バー".getBytes(Charset.forName("Shift_JIS")))));
        assertEquals("Aé", message(module.bytesToISO8859_1String(new byte[]{0x41, (byte) 0xE9})));
        assertEquals("0AFF", message(module.bytesToHex(new byte[]{0x0A, (byte) 0xFF})));
        // Each byte becomes its unsigned value padded to three digits, joined with no separator:
        // 12 gives 012 and -1 gives 255.
        assertEquals("012255", message(module.bytesToDecimalString(new byte[]{12, -1})));
        assertEquals("-1", module.bytesToHex(new byte[0]).getString("code"));
        assertEquals("-1", module.bytesToUTF8String(null).getString("code"));
    }
}
