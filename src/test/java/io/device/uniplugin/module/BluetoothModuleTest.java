/*
 * Tests BluetoothModule against the simulated field. setUp points each test at a fresh copy of the
 * sample field, and tearDown releases every device App holds, so no link survives into the next
 * test. Most tests first connect to MAC, which the sample field accepts. Direct calls return reply
 * envelopes, while streaming calls deliver through SimpleJSCallback, whose recorded deliveries are
 * polled with Modules.await. Assertions check the message or a value key.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.device.uniplugin.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * EPC is the 22-hex-digit start shared by three sample tags, which end in 01, 02 and 03.
     */
    private static final String MAC = "C4:7D:CC:50:3A:1E", EPC = "300833B2DDD90140000000";
    private final BluetoothModule m = Modules.create(BluetoothModule.class);

    @Before
    public void setUp() throws Exception {
        Modules.field(null);
    }

    @After
    public void tearDown() {
        Modules.release();
    }

    /**
     * fastjson accepts unquoted keys and single quotes here, which keeps the option literals
     * short.
     */
    private static JSONObject o(String json) {
        return JSONObject.parseObject(json);
    }

    private static void is(String message, Object reply) {
        assertEquals(message, ((JSONObject) reply).getString("message"));
    }

    /** Filter options selecting sample tag i by its EPC. */
    private static String f(int i) {
        // Returns an opening brace and the filter fields with a trailing comma; the caller appends
        // the rest and the closing brace. The filter is 96 bits because EPC's 22 hex digits plus
        // "0" and i give 24 digits, and 24 × 4 = 96.
        return "{filterBank:1,filterPtr:32,filterCnt:96,filterData:'" + EPC + "0" + i + "',";
    }

    /**
     * Waits up to 3 s for the first delivery, which carries the connect result.
     */
    private JSONObject connect(String mac) throws Exception {
        SimpleJSCallback cb = new SimpleJSCallback(null);
        m.connect(o("{mac:'" + mac + "'}"), cb);
        return (JSONObject) Modules.await(cb, 1, 3000).get(0);
    }

    /** Runs an inventory, checks a second start and the stop, and gives the EPCs of the first batch. */
    private Set<String> inventory() throws Exception {
        SimpleJSCallback cb = new SimpleJSCallback(null), again = new SimpleJSCallback(null);
        m.startRFID(cb);
        // The first delivery is the start reply and the second is the first tagList batch.
        List<Object> calls = Modules.await(cb, 2, 2000);
        is("success", calls.get(0));
        m.startRFID(again);
        is("inventory is running", again.getCalls().get(0));
        is("success", m.stopRFID());
        Thread.sleep(50); // the tags read since the last batch come within the thread's 10 ms poll
        int n = cb.getCalls().size();
        Thread.sleep(300);
        // A count that stays the same for 300 ms after stop shows that the stream has ended.
        assertEquals(n, cb.getCalls().size());
        Set<String> epcs = new HashSet<>();
        for (Object t : ((JSONObject) calls.get(1)).getJSONArray("tagList")) {
            epcs.add(((JSONObject) t).getString("epc"));
        }
        return epcs;
    }

    /** B1: connect by MAC (listed, unlisted, invalid, again), disconnect, then calls need a link. */
    @Test
    public void connectsByMacAndDisconnects() throws Exception {
        // Five groups are rejected as malformed before any attempt. A well-formed address the
        // field does not list fails to connect. A second connect to the listed MAC reports that
        // the link is already up.
        is("mac address is invalid", connect("C4:7D:CC:50:3A"));
        is("Bluetooth connect fail", connect("00:11:22:33:44:55"));
        is("success", connect(MAC));
        is("Bluetooth is connected", connect(MAC));
        is("success", m.disconnect());
        is("Bluetooth is not connected", m.getPower());
    }

    /** B2: startRFID streams tagList batches of the field's tags; stopRFID ends the stream with the unsent tags; start again. */
    @Test
    public void streamsInventory() throws Exception {
        connect(MAC);
        // The full inventory holds the three EPC tags plus one unrelated tag.
        assertEquals(new HashSet<>(Arrays.asList(EPC + "01", EPC + "02", EPC + "03", "E2000017221101441890ABCD")),
                inventory());
        SimpleJSCallback cb = new SimpleJSCallback(null);
        m.startRFID(cb);
        is("success", cb.getCalls().get(0));
        Thread.sleep(50);
        is("success", m.stopRFID());
        // The second delivery is the batch that stopRFID flushes. It is compared with
        // RFIDModuleTest.ALL.
        assertEquals(RFIDModuleTest.ALL, RFIDModuleTest.epcs(Modules.await(cb, 2, 2000).get(1)));
    }

    /** B3: write and read back, filtered read, lock, kill, inventory filter. */
    @Test
    public void tagMemoryFilterLockKill() throws Exception {
        connect(MAC);
        is("success", m.writeData(o("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'BEEF'}")));
        // After writing one word, BEEF, reading two words returns it followed by the word already
        // stored after it.
        assertEquals("BEEF0002", m.readData(o("{accessPwd:'00000000',bank:3,ptr:0,cnt:2}")).get("data"));
        // Bank 2 is read for 6 words, so 24 hex digits come back from the tag that f(2) selects.
        assertEquals("E20034120131FF0012345602", m.readData(o(f(2) + "accessPwd:'00000000',bank:2,ptr:0,cnt:6}")).get("data"));
        is("success", m.lockTag(o(f(2) + "accessPwd:'12345678',lockBank:[4],lockMode:1}")));
        // After the lock with password 12345678, a write with 00000000 fails and the same write
        // with 12345678 succeeds.
        is("fail", m.writeData(o(f(2) + "accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0000'}")));
        is("success", m.writeData(o(f(2) + "accessPwd:'12345678',bank:3,ptr:0,cnt:1,data:'0000'}")));
        is("success", m.killTag(o(f(3) + "accessPwd:'87654321'}")));
        is("success", m.setFilter(o("{bank:1,ptr:32,cnt:88,data:'" + EPC + "'}")));
        // The 88-bit filter (22 hex digits × 4) matches EPC. The unrelated tag is filtered out and
        // tag 03 was killed above, so only 01 and 02 remain.
        assertEquals(new HashSet<>(Arrays.asList(EPC + "01", EPC + "02")), inventory());
    }

    /** B4 and the getFastID/getTagFocus mapping (0 false, 1 true): settings set and read back. */
    @Test
    public void keepsSettings() throws Exception {
        connect(MAC);
        // Both read false before any set, which is the 0 side of the 0/1 mapping.
        assertEquals(false, m.getFastID().get("data"));
        assertEquals(false, m.getTagFocus().get("data"));
        is("success", m.setFrequencyMode(o("{freMode:3}")));
        is("success", m.setPower(o("{power:20}")));
        is("success", m.setProtocol(o("{protocol:1}")));
        is("success", m.setRFLink(o("{mode:1}")));
        is("success", m.setSession(o("{sessionId:2,target:1}")));
        is("success", m.setScanMode(o("{mode:2,ptr:1,cnt:2}")));
        is("success", m.setFastID(o("{fastID:true}")));
        is("success", m.setTagFocus(o("{tagFocus:true}")));
        is("success", m.setRssi(o("{rssi:false}")));
        assertEquals(3, m.getFrequencyMode().get("data"));
        assertEquals(20, m.getPower().get("data"));
        assertEquals(1, m.getProtocol().get("data"));
        assertEquals(1, m.getRFLink().get("data"));
        // Compound settings come back as JSON objects equal to the options that were set.
        assertEquals(o("{sessionId:2,target:1}"), m.getSession().get("data"));
        assertEquals(o("{mode:2,ptr:1,cnt:2}"), m.getScanMode().get("data"));
        assertEquals(true, m.getFastID().get("data"));
        assertEquals(true, m.getTagFocus().get("data"));
        assertEquals(false, m.getRssi().get("data"));
    }

    /** B5: each scan takes the field's next barcode: unknown format as Default, GBK, then none left. */
    @Test
    public void scansBarcodes() throws Exception {
        connect(MAC);
        // The unsupported format "Nope" decodes as Default.
        assertEquals("ABC-12345", m.startBarcode(o("{decodeFormat:'Nope'}")).get("barcode"));
        assertEquals("中文条码", m.startBarcode(o("{decodeFormat:'GBK'}")).get("barcode"));
        m.startBarcode(null);
        m.startBarcode(null);
        // After four scans the field has no barcode left, so the fifth returns the barcode fail
        // envelope with an empty barcode.
        JSONObject r = m.startBarcode(null);
        is("scan fail", r);
        assertEquals("", r.get("barcode"));
    }

    /** B6: keyDown/keyUp for each trigger key; removeKeyEvent stops the events. */
    @Test
    public void sendsKeyEvents() throws Exception {
        connect(MAC);
        SimpleJSCallback cb = new SimpleJSCallback(null), gone = new SimpleJSCallback(null);
        m.setKeyEvent(cb);
        List<Object> c = Modules.await(cb, 5, 2000);
        is("success", c.get(0));
        for (int i = 0; i < 4; i++) {
            // After the success delivery, i walks keyDown 293, keyUp 293, keyDown 294, keyUp 294.
            assertEquals(293 + i / 2, ((JSONObject) c.get(i + 1)).get(i % 2 == 0 ? "keyDown" : "keyUp"));
        }
        m.setKeyEvent(gone);
        is("success", m.removeKeyEvent());
        Thread.sleep(300);
        // gone holds only its success delivery, so no key events reach it after removeKeyEvent.
        assertEquals(1, gone.getCalls().size());
    }

    /** B7: readings, versions, buzzer and name. */
    @Test
    public void givesInfoAndControls() throws Exception {
        connect(MAC);
        assertEquals(87, m.getBattery().get("data"));
        assertEquals(36, m.getTemperature().get("data"));
        assertEquals("UHF-FW 3.2.7", m.getUhfVersion().get("data"));
        assertEquals("MB 2.0.9", m.getMainboardVersion().get("data"));
        JSONObject v = m.getBluetoothVersion();
        assertEquals("BT-FW 1.6.2 BT-HW 2.1 BT-SW 4.3.0", v.get("firmware") + " " + v.get("hardware") + " " + v.get("software"));
        is("success", m.setBuzzer(o("{buzzer:false}")));
        is("success", m.setBluetoothName(o("{name:'GATE-2'}")));
    }

    /** Rule: without a link, calls and callbacks answer "Bluetooth is not connected". */
    @Test
    public void needsConnection() {
        SimpleJSCallback a = new SimpleJSCallback(null), b = new SimpleJSCallback(null);
        m.startRFID(a);
        m.setKeyEvent(b);
        // Even null options answer "not connected", so the link check comes before any option
        // check. Callbacks get the message as their first delivery.
        for (Object r : new Object[]{a.getCalls().get(0), b.getCalls().get(0), m.disconnect(), m.stopRFID(),
                m.setFilter(null), m.readData(null), m.startBarcode(null), m.getFastID()}) {
            is("Bluetooth is not connected", r);
        }
    }

    /** Rule: options checks, filter bank 1-3 and read bank 0-3, filter fields, scan mode range. */
    @Test
    public void rejectsBadOptions() throws Exception {
        SimpleJSCallback a = new SimpleJSCallback(null), b = new SimpleJSCallback(null);
        m.connect(null, a);
        // Null options and options without mac give different messages.
        m.connect(o("{}"), b);
        is("params can not be null", a.getCalls().get(0));
        is("params error", b.getCalls().get(0));
        connect(MAC);
        is("params can not be null", m.setFilter(null));
        is("Parameter bank required range: 1-3", m.setFilter(o("{bank:0,ptr:32,cnt:8,data:'30'}")));
        is("Parameter bank required range: 1-3", m.setFilter(o("{bank:4,ptr:32,cnt:8,data:'30'}")));
        is("params error", m.setFilter(o("{bank:1,ptr:32,cnt:8,data:'ZZ'}")));
        is("params error", m.setFilter(o("{bank:1,ptr:32,cnt:8}")));
        // cnt 0 with no data passes, because an empty string counts as hex.
        is("success", m.setFilter(o("{bank:1,ptr:0,cnt:0}")));
        is("Parameter bank required range: 0-3", m.readData(o("{accessPwd:'00000000',bank:4,ptr:0,cnt:1}")));
        is("params error", m.readData(o("{bank:3,ptr:0,cnt:1}")));
        // filterData given without the other filter fields is rejected as a filter error.
        is("filter params error", m.writeData(o("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'BEEF',filterData:'30'}")));
        is("params error", m.lockTag(o("{accessPwd:'00000000',lockMode:1}")));
        is("params error", m.killTag(o("{}")));
        // The mode range is checked first; mode 2 without ptr and cnt then fails as params error.
        is("mode should be 0, 1 or 2", m.setScanMode(o("{mode:3}")));
        is("params error", m.setScanMode(o("{mode:2}")));
        is("params error", m.setBluetoothName(o("{name:''}")));
    }
}
