package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.device.uniplugin.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DModuleTest {
    private final Barcode2DModule module = Modules.create(Barcode2DModule.class);
    private final SimpleJSCallback callback = new SimpleJSCallback(null);

    @Before
    public void setUp() throws Exception {
        Modules.field(null);
    }

    @After
    public void tearDown() {
        format("Default");
        Modules.release();
    }

    private JSONObject format(String name) {
        return module.setDecodeFormat(JSON.parseObject("{\"decodeFormat\":\"" + name + "\"}"));
    }

    /** Scans n times after open and returns the callback's replies. */
    private List<Object> scan(int n) {
        module.open(callback);
        for (int i = 0; i < n; i++) {
            assertEquals("0", module.startScan().getString("code"));
        }
        return callback.getCalls();
    }

    /** C1: open keeps the callback alive, a scan brings the first barcode, stop and close succeed. */
    @Test
    public void opensScansStopsAndCloses() {
        List<Object> calls = scan(1);
        assertEquals("Barcode2DModule init success", ((JSONObject) calls.get(0)).getString("message"));
        assertFalse(callback.isSpent());
        assertEquals("ABC-12345", ((JSONObject) calls.get(1)).getString("barcode"));
        assertEquals("0", module.stopScan().getString("code"));
        assertEquals("0", module.close().getString("code"));
        assertEquals("-1", module.startScan().getString("code"));
    }

    /** C2: the set format decodes the next scans; an unsupported one is refused and the current kept. */
    @Test
    public void decodesInTheSetFormat() {
        assertEquals("0", format("GBK").getString("code"));
        assertEquals("-1", format("EBCDIC").getString("code"));
        assertEquals("GBK", module.getDecodeFormat().getString("data"));
        assertEquals("中文条码", ((JSONObject) scan(2).get(2)).getString("barcode"));
        assertEquals("-1", module.setDecodeFormat(null).getString("code"));
    }

    /** Rule: a scan that decodes nothing reaches the callback as the barcode fail envelope. */
    @Test
    public void reportsAFailedScan() throws Exception {
        Modules.field("{}");
        assertEquals(JSON.parseObject("{\"code\":\"-1\",\"message\":\"scan fail\",\"barcode\":\"\"}"), scan(1).get(1));
    }
}
