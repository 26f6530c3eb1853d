package io.device.uniplugin.module;

import static io.device.uniplugin.module.RFIDModuleTest.*;
import static org.junit.Assert.assertEquals;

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
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class USBModuleTest {
    private final USBModule m = Modules.create(USBModule.class);
    private final List<Function<JSONObject, JSONObject>> withOptions = Arrays.asList(m::setFilter, m::readData,
            m::writeData, m::killTag, m::setFrequencyMode, m::setPower, m::setProtocol, m::setRFLink,
            m::setSession, m::setScanMode, m::setFastID, m::setTagFocus, m::setBuzzer);

    private static String json(List<Object> calls) {
        return JSON.toJSONString(calls).replace('"', '\'');
    }

    private void open() {
        assertEquals("USB open success", msg(m.open(new SimpleJSCallback(null))));
    }

    @Before
    public void setUp() throws Exception {
        Modules.field(null);
    }

    @After
    public void tearDown() {
        Modules.release();
    }

    /** U1: open reports connecting then connected to the status callback, close reports disconnected. */
    @Test
    public void opensAndCloses() {
        SimpleJSCallback cb = new SimpleJSCallback(null);
        assertEquals("USB open success", msg(m.open(cb)));
        ok(m.close());
        assertEquals("[{'code':'2','message':'USB connecting'},{'code':'1','message':'USB connected'},"
                + "{'code':'0','message':'USB disconnected'}]", json(cb.getCalls()));
    }

    /** U2: startRFID streams tag batches (a second start says it runs) until stopRFID, then the unsent tags; it restarts, also after a close. */
    @Test
    public void streamsTagsUntilStopped() throws Exception {
        open();
        SimpleJSCallback cb = new SimpleJSCallback(null), again = new SimpleJSCallback(null);
        m.startRFID(cb);
        List<Object> calls = Modules.await(cb, 2, 2000);
        ok(calls.get(0));
        assertEquals(ALL, epcs(calls.get(1)));
        m.startRFID(again);
        assertEquals("inventory is running", msg(again.getCalls().get(0)));
        ok(m.stopRFID());
        Thread.sleep(50); // the tags read since the last batch come within the thread's 10 ms poll
        int n = cb.getCalls().size();
        Thread.sleep(300);
        assertEquals(n, cb.getCalls().size());
        m.startRFID(again = new SimpleJSCallback(null));
        Thread.sleep(50);
        ok(m.stopRFID());
        assertEquals(ALL, epcs(Modules.await(again, 2, 2000).get(1)));
        m.startRFID(again = new SimpleJSCallback(null));
        ok(Modules.await(again, 2, 2000).get(0));
        ok(m.close());
        Thread.sleep(50); // the old thread sees the cleared flag within its 10 ms poll
        open();
        m.startRFID(cb = new SimpleJSCallback(null));
        ok(cb.getCalls().get(0));
        assertEquals(ALL, epcs(Modules.await(cb, 2, 2000).get(1)));
    }

    /** U3: memory reads back, filtered lock needs the password, kill and setFilter shape the inventory. */
    @Test
    public void tagMemoryFilterLockKill() throws Exception {
        open();
        ok(m.writeData(j(PW + "bank:3,ptr:0,cnt:1,data:'BEEF'")));
        assertEquals("BEEF", data(m.readData(j(PW + "bank:3,ptr:0,cnt:1"))));
        ok(m.lockTag(j(F2 + ",accessPwd:'12345678',lockMode:1,lockBank:[4]")));
        String w = F2 + ",bank:3,ptr:0,cnt:1,data:'CAFE',accessPwd:";
        assertEquals("fail", msg(m.writeData(j(w + "'00000000'"))));
        ok(m.writeData(j(w + "'12345678'")));
        assertEquals("CAFE", data(m.readData(j(PW + F2 + ",bank:3,ptr:0,cnt:1"))));
        ok(m.killTag(j(F3 + ",accessPwd:'87654321'")));
        ok(m.setFilter(j("bank:1,ptr:32,cnt:64,data:'300833B2DDD90140'")));
        SimpleJSCallback cb = new SimpleJSCallback(null);
        m.startRFID(cb);
        assertEquals(Set.of(E + "01", E + "02"), epcs(Modules.await(cb, 2, 2000).get(1)));
    }

    /** U4: settings read back as set; FastID and TagFocus read back 0 as false, 1 as true. */
    @Test
    public void keepsSettings() {
        open();
        ok(m.setFrequencyMode(j("freMode:3")));
        assertEquals(3, data(m.getFrequencyMode()));
        ok(m.setPower(j("power:20")));
        assertEquals(20, data(m.getPower()));
        ok(m.setProtocol(j("protocol:1")));
        assertEquals(1, data(m.getProtocol()));
        ok(m.setRFLink(j("mode:1")));
        assertEquals(1, data(m.getRFLink()));
        ok(m.setSession(j("sessionId:2,target:1")));
        assertEquals(j("sessionId:2,target:1"), data(m.getSession()));
        ok(m.setScanMode(j("mode:2,ptr:1,cnt:2")));
        assertEquals(j("mode:2,ptr:1,cnt:2"), data(m.getScanMode()));
        assertEquals(false, data(m.getFastID()));
        assertEquals(false, data(m.getTagFocus()));
        ok(m.setFastID(j("fastID:true")));
        assertEquals(true, data(m.getFastID()));
        ok(m.setTagFocus(j("tagFocus:true")));
        assertEquals(true, data(m.getTagFocus()));
    }

    /** U5: startBarcode decodes the next barcode in the format, Default when unsupported; none left fails. */
    @Test
    public void scansBarcodes() {
        open();
        assertEquals("ABC-12345", m.startBarcode(j("decodeFormat:'Nope'")).getString("barcode"));
        assertEquals("D6D0CEC4CCF5C2EB", m.startBarcode(j("decodeFormat:'Hex'")).getString("barcode"));
        assertEquals("230137171230143143230136144229138159",
                m.startBarcode(j("decodeFormat:'Decimal'")).getString("barcode"));
        m.startBarcode(null);
        assertEquals("scan fail", msg(m.startBarcode(null)));
    }

    /** U6: the key callback gets keyDown and keyUp of each trigger key; after removeKeyEvent none come. */
    @Test
    public void forwardsKeyEvents() throws Exception {
        open();
        SimpleJSCallback cb = new SimpleJSCallback(null), removed = new SimpleJSCallback(null);
        m.setKeyEvent(cb);
        String key = "{'code':'0','message':'success','key";
        assertEquals("[{'code':'0','message':'success'}," + key + "Down':293}," + key + "Up':293},"
                + key + "Down':294}," + key + "Up':294}]", json(Modules.await(cb, 5, 2000)));
        m.setKeyEvent(removed);
        ok(m.removeKeyEvent());
        Thread.sleep(300);
        assertEquals(1, removed.getCalls().size());
    }

    /** U7: battery, temperature and versions are the field's readings; the buzzer setting is taken. */
    @Test
    public void reportsInfoAndSetsBuzzer() {
        open();
        assertEquals(87, data(m.getBattery()));
        assertEquals(36, data(m.getTemperature()));
        assertEquals("UHF-FW 3.2.7", data(m.getUhfVersion()));
        assertEquals("MB 2.0.9", data(m.getMainboardVersion()));
        ok(m.setBuzzer(j("buzzer:false")));
    }

    /** Rules: before open every call answers that USB is not connected (startRFID: not open). */
    @Test
    public void answersNotConnectedBeforeOpen() {
        String nc = "USB is not connected";
        for (Function<JSONObject, JSONObject> call : withOptions) assertEquals(nc, msg(call.apply(null)));
        List<Supplier<JSONObject>> calls = Arrays.asList(m::stopRFID, m::getFrequencyMode, m::getPower,
                m::getProtocol, m::getRFLink, m::getSession, m::getScanMode, m::getFastID, m::getTagFocus,
                m::removeKeyEvent, m::getTemperature, m::getUhfVersion, m::getMainboardVersion,
                () -> m.startBarcode(null));
        for (Supplier<JSONObject> call : calls) assertEquals(nc, msg(call.get()));
        SimpleJSCallback keys = new SimpleJSCallback(null), tags = new SimpleJSCallback(null);
        m.setKeyEvent(keys);
        m.startRFID(tags);
        assertEquals(nc, msg(keys.getCalls().get(0)));
        assertEquals("USB is not open", msg(tags.getCalls().get(0)));
        assertEquals("USB is not opened", msg(m.close()));
    }

    /** Rules: once open, options must be given and complete; setFilter bank is 1-3; open again is refused. */
    @Test
    public void rejectsBadParams() {
        open();
        assertEquals("USB already open", msg(m.open(new SimpleJSCallback(null))));
        for (Function<JSONObject, JSONObject> call : withOptions) {
            assertEquals("params can not be null", msg(call.apply(null)));
            assertEquals("params error", msg(call.apply(new JSONObject())));
        }
        assertEquals("params error", msg(m.lockTag(j("accessPwd:'00000000',lockMode:1"))));
        String range = "Parameter bank required range: 1-3";
        assertEquals(range, msg(m.setFilter(j("bank:0,ptr:0,cnt:0,data:''"))));
        assertEquals(range, msg(m.setFilter(j("bank:4,ptr:0,cnt:0,data:''"))));
        ok(m.setFilter(j("bank:3,ptr:0,cnt:0,data:''")));
    }
}
