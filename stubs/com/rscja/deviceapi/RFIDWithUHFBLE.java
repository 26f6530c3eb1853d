// Stand-in for the handheld's device SDK: a UHF reader reached over Bluetooth. connect(address)
// goes CONNECTING, then CONNECTED when the field lists that address (ignoring case) and init gave a
// context, else DISCONNECTED; the listener gets the address as its device. Tags carry RSSI only
// while setSupportRssi is on (initial value: the field's settings "rssi").
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

import java.util.HashMap;

public class RFIDWithUHFBLE extends LinkedReader {
    private static final RFIDWithUHFBLE INSTANCE = new RFIDWithUHFBLE();
    private volatile String address;

    private RFIDWithUHFBLE() {
        super("ble");
    }

    public static RFIDWithUHFBLE getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) {
        this.context = context;
        return context != null;
    }

    public void connect(String address) {
        this.address = address;
        status(ConnectionStatus.CONNECTING, address);
        boolean answers = context != null && address != null && Field.get().answers(address);
        status(answers ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED, address);
    }

    public boolean disconnect() {
        if (!ready()) return false;
        status(ConnectionStatus.DISCONNECTED, address);
        return true;
    }

    /** FIRMWARE, HARDWARE and SOFTWARE versions of the Bluetooth part. */
    public HashMap<String, String> getBluetoothVersion() {
        if (!ready()) return null;
        Field field = Field.get();
        HashMap<String, String> versions = new HashMap<>();
        versions.put("FIRMWARE", field.reading("bluetoothFirmware"));
        versions.put("HARDWARE", field.reading("bluetoothHardware"));
        versions.put("SOFTWARE", field.reading("bluetoothSoftware"));
        return versions;
    }

    /** Names of 1-16 characters. */
    public boolean setRemoteBluetoothName(String name) {
        return put("bluetoothName", name, name != null && in(name.length(), 1, 16));
    }

    public void setSupportRssi(Boolean on) {
        if (on != null) put("rssi", on, true);
    }

    public boolean isSupportRssi() {
        return ready() && settings().getBooleanValue("rssi");
    }

    @Override
    boolean withRssi() {
        return settings().getBooleanValue("rssi");
    }
}
