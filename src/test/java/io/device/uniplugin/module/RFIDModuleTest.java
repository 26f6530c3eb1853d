/*
 * Drives RFIDModule through power, inventory, tag memory, lock, kill, settings and parameter
 * checks, reading each reply's message, code and data. Inventory answers arrive through a
 * SimpleJSCallback. Its first call answers startScan, and later calls carry batches whose tagList
 * entries hold EPCs, gathered into sorted sets for comparison. Each test starts with
 * Modules.field(null) and ends with Modules.release, and most call init before anything else.
 * USBModuleTest imports these constants and helpers statically, so changing them changes both
 * tests.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.device.uniplugin.Modules;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class RFIDModuleTest {
    /**
     * Three of the four tags in ALL share E and differ only in the last byte, 01, 02 or 03; PW is
     * the accessPwd fragment most option strings begin with.
     */
    static final String E = "300833B2DDD90140000000", PW = "accessPwd:'00000000',";
    /**
     * filterCnt is 96 bits, the 24 hex digits of E followed by 02, so F2 matches exactly one tag
     * and F3 exactly the one ending 03.
     */
    static final String F2 = "filterBank:1,filterPtr:32,filterCnt:96,filterData:'" + E + "02'";
    static final String F3 = F2.replace("02'", "03'");
    /**
     * The four EPCs an unfiltered inventory must return.
     */
    static final Set<String> ALL = Set.of(E + "01", E + "02", E + "03", "E2000017221101441890ABCD");
    private final RFIDModule m = Modules.create(RFIDModule.class);

    /**
     * Wraps a key list in braces so tests can write options tersely; fastjson accepts the unquoted
     * keys and single quotes.
     */
    static JSONObject j(String s) {
        return JSON.parseObject("{" + s + "}");
    }

    static String msg(Object reply) {
        return ((JSONObject) reply).getString("message");
    }

    /**
     * Checks the message only, not the code.
     */
    static void ok(Object reply) {
        assertEquals("success", msg(reply));
    }

    /**
     * Asserts the success code first, so a failed call fails here instead of comparing a null data
     * value.
     */
    static Object data(JSONObject reply) {
        assertEquals("0", reply.getString("code"));
        return reply.get("data");
    }

    static Set<String> epcs(Object batch) {
        Set<String> s = new TreeSet<>();
        for (Object t : ((JSONObject) batch).getJSONArray("tagList")) s.add(((JSONObject) t).getString("epc"));
        return s;
    }

    /** EPCs of the first tag batch of an inventory, which stopScan then ends. */
    private Set<String> scan(SimpleJSCallback cb) throws InterruptedException {
        m.startScan(cb);
        // Index 0 answers startScan and index 1 is the first batch; stopScan only comes after
        // both, so only that first batch is read.
        List<Object> calls = Modules.await(cb, 2, 2000);
        ok(m.stopScan());
        return epcs(calls.get(1));
    }

    @Before
    public void setUp() throws Exception {
        // Called before every test and paired with Modules.release in tearDown.
        Modules.field(null);
    }

    @After
    public void tearDown() {
        Modules.release();
    }

    /** R1 (and startScan before init): init powers on, again harmlessly; after free inventory is refused. */
    @Test
    public void powersOnAndOff() {
        ok(m.init());
        // A second init on an already initialised module still succeeds, with its own message.
        assertEquals("RFIDModule init success", msg(m.init()));
        ok(m.free());
        SimpleJSCallback cb = new SimpleJSCallback(null);
        m.startScan(cb);
        // Once freed, startScan answers through the callback rather than a return value, and that
        // single answer leaves the callback spent.
        assertEquals("please init RFID first", msg(cb.getCalls().get(0)));
        assertTrue(cb.isSpent());
    }

    /** R2: startScan streams batches of the field's tags through the kept callback until stopScan, then the unsent tags; it restarts. */
    @Test
    public void streamsTagBatchesUntilStopped() throws Exception {
        m.init();
        SimpleJSCallback cb = new SimpleJSCallback(null);
        assertEquals(ALL, scan(cb));
        ok(cb.getCalls().get(0));
        Thread.sleep(50); // the tags read since the last batch come within the thread's 10 ms poll
        int n = cb.getCalls().size();
        // No calls arrive in the following 300, so the scan thread stopped after delivering the
        // last batch.
        Thread.sleep(300);
        assertEquals(n, cb.getCalls().size());
        SimpleJSCallback next = new SimpleJSCallback(null);
        // A new callback is answered at once; stopping after 50 then still yields the full tag set
        // in its first batch.
        m.startScan(next);
        ok(next.getCalls().get(0));
        Thread.sleep(50);
        ok(m.stopScan());
        assertEquals(ALL, epcs(Modules.await(next, 2, 2000).get(1)));
    }

    /** R3: written memory reads back, a filter picks its tag to read and write, setFilter narrows inventory. */
    @Test
    public void readsWritesAndFilters() throws Exception {
        m.init();
        ok(m.writeData(j(PW + "bank:3,ptr:0,cnt:2,data:'12345678'")));
        // This filtered write reaches only the tag ending 03, so the unfiltered and F3-filtered
        // reads below return different words, 12345678 and CAFEBABE.
        ok(m.writeData(j(PW + F3 + ",bank:3,ptr:0,cnt:2,data:'CAFEBABE'")));
        assertEquals("12345678", data(m.readData(j(PW + "bank:3,ptr:0,cnt:2"))));
        assertEquals("CAFEBABE", data(m.readData(j(PW + F3 + ",bank:3,ptr:0,cnt:2"))));
        // setFilter takes bank, ptr, cnt and data without the filter prefix; afterwards inventory
        // reports only the tag ending 03.
        ok(m.setFilter(j("bank:1,ptr:32,cnt:96,data:'" + E + "03'")));
        assertEquals(Set.of(E + "03"), scan(new SimpleJSCallback(null)));
    }

    /** R4: after a lock, writes need the access password; a killed tag leaves the inventory. */
    @Test
    public void locksAndKills() throws Exception {
        m.init();
        String w = F2 + ",bank:3,ptr:0,cnt:1,data:'BEEF',accessPwd:";
        // After this lock on the F2 tag, a write with the wrong access password fails and the same
        // write with 12345678 succeeds.
        ok(m.lockTag(j(F2 + ",accessPwd:'12345678',lockMode:1,lockBank:[4]")));
        assertEquals("fail", msg(m.writeData(j(w + "'00000000'"))));
        ok(m.writeData(j(w + "'12345678'")));
        // Lock mode 3 with no filter makes even the plain PW write fail afterwards.
        ok(m.lockTag(j(PW + "lockMode:3,lockBank:[4]")));
        assertEquals("fail", msg(m.writeData(j(PW + "bank:3,ptr:0,cnt:1,data:'BEEF'"))));
        // Killing the F3 tag removes the EPC ending 03 from the next inventory.
        ok(m.killTag(j(F3 + ",accessPwd:'87654321'")));
        assertEquals(Set.of(E + "01", E + "02", "E2000017221101441890ABCD"), scan(new SimpleJSCallback(null)));
    }

    /** R5: each setting reads back as set; FastID and TagFocus are taken. */
    @Test
    public void keepsSettings() {
        m.init();
        ok(m.setFrequencyMode(j("freMode:3")));
        assertEquals(3, data(m.getFrequencyMode()));
        ok(m.setPower(j("power:20")));
        assertEquals(20, data(m.getPower()));
        ok(m.setProtocol(j("protocol:1")));
        assertEquals(1, data(m.getProtocol()));
        ok(m.setRFLink(j("mode:1")));
        assertEquals(1, data(m.getRFLink()));
        ok(m.setSession(j("sessionId:2,target:1")));
        // Session reads back as one object with both fields, compared as whole JSON.
        assertEquals(j("sessionId:2,target:1"), data(m.getSession()));
        ok(m.setScanMode(j("mode:2,ptr:1,cnt:2")));
        assertEquals(j("mode:2,ptr:1,cnt:2"), data(m.getScanMode()));
        ok(m.setFastID(j("fastID:true")));
        ok(m.setTagFocus(j("tagFocus:true")));
    }

    /** R6: versions and temperature are the field's readings. */
    @Test
    public void reportsInfo() {
        m.init();
        assertEquals("UHF-FW 3.2.7", data(m.getUhfVersion()));
        assertEquals("UHF-HW 1.4", data(m.getHardwareVersion()));
        assertEquals(36, data(m.getTemperature()));
    }

    /** Rules: options must be given and complete; bank is 0-3; write data must be hex. */
    @Test
    public void rejectsBadParams() {
        // These thirteen calls, tried before init, each refuse null with one message and an empty
        // object with another, so parameter checks come ahead of power state.
        List<Function<JSONObject, JSONObject>> calls = Arrays.asList(m::setFilter, m::readData, m::writeData,
                m::lockTag, m::killTag, m::setFrequencyMode, m::setPower, m::setProtocol, m::setRFLink,
                m::setSession, m::setScanMode, m::setFastID, m::setTagFocus);
        for (Function<JSONObject, JSONObject> call : calls) {
            assertEquals("params can not be null", msg(call.apply(null)));
            assertEquals("params error", msg(call.apply(new JSONObject())));
        }
        m.init();
        String range = "Parameter bank required range: 0-3";
        assertEquals(range, msg(m.readData(j(PW + "bank:4,ptr:0,cnt:1"))));
        assertEquals(range, msg(m.writeData(j(PW + "bank:-1,ptr:0,cnt:1,data:'0000'"))));
        // Bank 0 is inside the range, and cnt 2 reads two 16-bit words, eight hex digits.
        assertEquals("00000000", data(m.readData(j(PW + "bank:0,ptr:0,cnt:2"))));
        // G is not a hex digit, so an otherwise valid write is a params error rather than a device
        // failure.
        assertEquals("params error", msg(m.writeData(j(PW + "bank:3,ptr:0,cnt:1,data:'BEEG'"))));
    }

    /** Rules: filterData needs every filter field and hex; setFilter takes empty data only with cnt 0. */
    @Test
    public void checksFilters() {
        m.init();
        String e = "filter params error", f = ",filterBank:1,filterPtr:32,filterCnt:8,filterData:";
        // filterData without filterBank, filterPtr and filterCnt is a filter error; so are non-hex
        // data, empty data with cnt 8, and a kill filter missing ptr and cnt.
        assertEquals(e, msg(m.readData(j(PW + "bank:3,ptr:0,cnt:1,filterData:'30'"))));
        assertEquals(e, msg(m.writeData(j(PW + "bank:3,ptr:0,cnt:1,data:'0000'" + f + "'3Z'"))));
        assertEquals(e, msg(m.lockTag(j(PW + "lockMode:1,lockBank:[4]" + f + "''"))));
        assertEquals(e, msg(m.killTag(j(PW + "filterBank:1,filterData:'30'"))));
        // Empty filter data is taken only with cnt 0; cnt 8 with empty or non-hex data is a params
        // error.
        ok(m.setFilter(j("bank:1,ptr:32,cnt:0,data:''")));
        assertEquals("params error", msg(m.setFilter(j("bank:1,ptr:32,cnt:8,data:''"))));
        assertEquals("params error", msg(m.setFilter(j("bank:1,ptr:32,cnt:8,data:'3Z'"))));
    }

    /** Rules: scan mode is 0-2 and mode 2 needs ptr and cnt. */
    @Test
    public void checksScanMode() {
        m.init();
        assertEquals("mode should be 0, 1 or 2", msg(m.setScanMode(j("mode:3"))));
        assertEquals("mode should be 0, 1 or 2", msg(m.setScanMode(j("mode:-1"))));
        // Mode 2 needs both ptr and cnt, so ptr alone fails.
        assertEquals("params error", msg(m.setScanMode(j("mode:2,ptr:0"))));
        ok(m.setScanMode(j("mode:1")));
        // Without ptr and cnt in the options, getScanMode reports ptr 0 and cnt 4 beside the mode.
        assertEquals(j("mode:1,ptr:0,cnt:4"), data(m.getScanMode()));
        ok(m.setScanMode(j("mode:0")));
        assertEquals(j("mode:0,ptr:0,cnt:4"), data(m.getScanMode()));
    }
}
