/*
 * Drives DeviceInfoModule against Robolectric shadows: each test sets the serial, IMEIs, Bluetooth
 * address or Wi-Fi MAC on the shadowed system, calls the getter and compares the whole reply with
 * an expected JSON object. Every reply carries code and message plus one or two value keys. It is
 * code '0' with 'success' when the system supplies a value, and '-1' with 'fail' and an empty
 * string when it does not. On one device model the IMEIs also get a status suffix.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.device.uniplugin.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoModuleTest {
    private final DeviceInfoModule module = Modules.create(DeviceInfoModule.class);
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Declares two phone slots first so that both setImei indices fall inside the reported slot
     * count.
     */
    private void imeis(String imei1, String imei2) {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneCount(2);
        phone.setImei(0, imei1);
        phone.setImei(1, imei2);
    }

    /**
     * Parses the expected text so key order and fastjson's lenient syntax (unquoted keys, single
     * quotes) do not matter; the objects are compared as maps.
     */
    private static void same(String json, JSONObject reply) {
        assertEquals(JSON.parseObject(json), reply);
    }

    /** D1: serial number, both IMEIs, Bluetooth and Wi-Fi MAC as the system gives them. */
    @Test
    public void givesTheSystemsIdentities() {
        ShadowBuild.setSerial("SN0042");
        imeis("355000111", "860222333");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("a4:50:46:01:02:03");
        same("{code:'0',message:'success',sn:'SN0042'}", module.getSN());
        same("{code:'0',message:'success',imei1:'355000111',imei2:'860222333'}", module.getIMEI());
        same("{code:'0',message:'success',mac:'00:11:22:AA:BB:CC'}", module.getBluetoothMac());
        same("{code:'0',message:'success',mac:'a4:50:46:01:02:03'}", module.getWifiMac());
    }

    /** Rule: on model P80_8953_90 an IMEI is marked (ok) when it starts with 860, else (Error). */
    @Test
    public void marksImeisOnP80() {
        ShadowBuild.setModel("P80_8953_90");
        imeis("860222333", "355000111");
        // Worked example: 860222333 starts with 860 and gets (ok); 355000111 does not and gets
        // (Error), each suffix appended to the number itself.
        same("{code:'0',message:'success',imei1:'860222333(ok)',imei2:'355000111(Error)'}", module.getIMEI());
    }

    /** Rule: what the system does not give is the fail envelope with an empty value. */
    @Test
    public void failsWhenTheSystemGivesNothing() {
        // The value keys stay in the reply even on failure, holding an empty string.
        ShadowBuild.setSerial(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);
        same("{code:'-1',message:'fail',sn:''}", module.getSN());
        same("{code:'-1',message:'fail',imei1:'',imei2:''}", module.getIMEI());
        same("{code:'-1',message:'fail',mac:''}", module.getBluetoothMac());
        // The Wi-Fi MAC is never set in this test, so the shadow's default connection info must
        // also count as nothing given.
        same("{code:'-1',message:'fail',mac:''}", module.getWifiMac());
    }
}
