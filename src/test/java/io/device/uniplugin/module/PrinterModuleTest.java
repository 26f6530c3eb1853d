/*
 * Runs PrinterModule through init, printing, settings and free, checking the code and message of
 * each reply. Status events requested with getPrinterStatus reach one SimpleJSCallback and are
 * read back in arrival order. Printer output is read from a temporary file whose path is handed
 * over in the stubs.printout system property. Each test starts with Modules.field(null) and ends
 * with Modules.release, and every test calls init first.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.device.uniplugin.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterModuleTest {
    private final PrinterModule module = Modules.create(PrinterModule.class);
    private final SimpleJSCallback callback = new SimpleJSCallback(null);
    private File printout;

    @Before
    public void setUp() throws Exception {
        Modules.field(null);
        // A fresh empty file per test, so printed() sees only this test's output.
        printout = File.createTempFile("printout", ".txt");
        System.setProperty("stubs.printout", printout.getPath());
    }

    @After
    public void tearDown() {
        Modules.release();
        // Property cleared and file deleted so nothing from this test carries into the next.
        System.clearProperty("stubs.printout");
        printout.delete();
    }

    private static JSONObject o(String json) {
        return JSON.parseObject(json);
    }

    private static void ok(JSONObject reply) {
        assertEquals("0", reply.getString("code"));
    }

    private static void fail(String message, JSONObject reply) {
        assertEquals("-1", reply.getString("code"));
        assertEquals(message, reply.getString("message"));
    }

    /**
     * Waits for n callback calls, bounded by 2000, and takes each call's data field as the status
     * name.
     */
    private List<String> statuses(int n) throws InterruptedException {
        List<String> s = new ArrayList<>();
        for (Object call : Modules.await(callback, n, 2000)) {
            s.add(((JSONObject) call).getString("data"));
        }
        return s;
    }

    private String printed() throws Exception {
        return new String(Files.readAllBytes(printout.toPath()), "UTF-8");
    }

    /** P1: init, the field's version, status events of a print to the callback, free. */
    @Test
    public void initsReportsStatusAndFrees() throws Exception {
        ok(module.init());
        assertEquals("PRN 1.0.12", module.getVersion().getString("message"));
        module.getPrinterStatus(callback);
        ok(module.print(o("{\"content\":\"hi\"}")));
        assertEquals(List.of("UNLEISURED", "LEISURE", "PAPERFINISH"), statuses(3));
        ok(module.free());
        // After free, getVersion no longer succeeds.
        fail("getVersion fail", module.getVersion());
    }

    /** P2: long text goes out in 50-character chunks while idle; type 1 prints a QR code as dots. */
    @Test
    public void printsTextInChunksAndAQrCode() throws Exception {
        // 120 characters split into chunks of 50, 50 and 20; each chunk gives the same three
        // statuses as a single print, nine in all, three of them UNLEISURED.
        String text = "0123456789".repeat(12);
        ok(module.init());
        module.getPrinterStatus(callback);
        ok(module.print(o("{\"content\":\"" + text + "\"}")));
        assertEquals(3, statuses(9).stream().filter("UNLEISURED"::equals).count());
        assertEquals(text, printed());
        ok(module.print(o("{\"content\":\"qr-42\",\"type\":1}")));
        // The file now holds the earlier text, then the QR image one line per dot row, so row 0 is
        // the text and rows 1 to 200 are the code.
        String[] rows = printed().split("\n");
        assertEquals(text, rows[0]);
        assertEquals(201, rows.length);
        // Each row must be exactly 200 characters of # or .; they become pixels, 0 for # and
        // 0xFFFFFF for ., so ZXing can decode the image back to the printed content.
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            assertTrue(rows[y + 1].matches("[#.]{200}"));
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = rows[y + 1].charAt(x) == '#' ? 0 : 0xFFFFFF;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals("qr-42", new QRCodeReader().decode(image).getText());
    }

    /** P3: each print setting accepts a valid value; the feed reaches the printer. */
    @Test
    public void appliesPrintSettings() throws Exception {
        ok(module.init());
        ok(module.setFeedRow(o("{\"row\":2}")));
        assertEquals("\n\n", printed());
        ok(module.restoreDefault());
        ok(module.setPrintSpeed(o("{\"speed\":2}")));
        ok(module.setPrintGrayLevel(o("{\"gray\":8}")));
        ok(module.setPrintLeftMargin(o("{\"margin\":47}")));
        ok(module.setPrintRightMargin(o("{\"margin\":0}")));
        ok(module.setPrintRowSpacing(o("{\"spacing\":255}")));
        ok(module.setPrintCharacterStyle(o("{\"italic\":true,\"frame\":false,\"bold\":true,\"doubleWidth\":false,"
                + "\"doubleHigh\":false,\"antiWhite\":false,\"underline\":true}")));
    }

    /** Rule: setting ranges, all seven style flags, null options and empty content are refused. */
    @Test
    public void refusesInvalidParameters() throws Exception {
        ok(module.init());
        // Together with the accepted values in appliesPrintSettings these fix the bounds: speed 2
        // passes, 3 and -1 fail; gray 8 passes, 9 fails; left margin 47 passes, 48 fails; right
        // margin 0 passes, -1 fails; spacing 255 passes, 256 fails.
        fail("speed is invalid", module.setPrintSpeed(o("{\"speed\":3}")));
        fail("speed is invalid", module.setPrintSpeed(o("{\"speed\":-1}")));
        fail("level is invalid", module.setPrintGrayLevel(o("{\"gray\":9}")));
        fail("margin is invalid", module.setPrintLeftMargin(o("{\"margin\":48}")));
        fail("margin is invalid", module.setPrintRightMargin(o("{\"margin\":-1}")));
        fail("lineSpace is invalid", module.setPrintRowSpacing(o("{\"spacing\":256}")));
        // Only underline is left out, and one missing flag out of seven is enough to refuse the
        // whole style.
        fail("params error", module.setPrintCharacterStyle(o("{\"italic\":true,\"frame\":false,\"bold\":true,"
                + "\"doubleWidth\":false,\"doubleHigh\":false,\"antiWhite\":false}")));
        String none = "params can not be null";
        fail(none, module.print(null));
        fail(none, module.setFeedRow(null));
        fail(none, module.setPrintSpeed(null));
        fail(none, module.setPrintGrayLevel(null));
        fail(none, module.setPrintLeftMargin(null));
        fail(none, module.setPrintRightMargin(null));
        fail(none, module.setPrintRowSpacing(null));
        fail(none, module.setPrintCharacterStyle(null));
        fail("content can not be null", module.print(o("{\"content\":\"\"}")));
        // QR content of 3000 characters is refused with plain fail, not a parameter message.
        fail("fail", module.print(o("{\"content\":\"" + "a".repeat(3000) + "\",\"type\":1}")));
        // None of the refused calls above wrote anything, so the output file is still empty.
        assertEquals("", printed());
    }
}
