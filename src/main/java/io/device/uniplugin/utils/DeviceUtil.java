package io.device.uniplugin.utils;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device identities through Android's own APIs. A value the system does not give is "".
 */
public class DeviceUtil {
    /** What Android reports for the Wi-Fi MAC when it hides the real one. */
    private static final String HIDDEN_MAC = "02:00:00:00:00:00";

    public static String getSerialNum(Context context) {
        String sn;
        try {
            sn = Build.getSerial();
        } catch (SecurityException e) {
            sn = Build.SERIAL;
        }
        return sn == null || Build.UNKNOWN.equals(sn) ? "" : sn;
    }

    /**
     * Returns the first slot's IMEI and puts the second slot's, if there is one, in imei2[0].
     */
    public static String getImei(Context context, String[] imei2) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneCount() > 1) {
            imei2[0] = tm.getImei(1);
        }
        return tm.getImei(0);
    }

    public static String getBluetoothAddress(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null) {
            return "";
        }
        return manager.getAdapter().getAddress();
    }

    /**
     * The MAC of the Wi-Fi interface, in upper case when upperCase is set; "" while Android hides
     * it.
     */
    public static String getWifiMac(Context context, boolean upperCase) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifiManager.getConnectionInfo().getMacAddress();
        if (mac == null || HIDDEN_MAC.equals(mac)) {
            return "";
        }
        return upperCase ? mac.toUpperCase(Locale.ROOT) : mac;
    }
}
