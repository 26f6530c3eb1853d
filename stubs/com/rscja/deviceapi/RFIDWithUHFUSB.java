// Stand-in for the handheld's device SDK: a UHF reader on USB. init(context) connects it, telling
// the status listener CONNECTING then CONNECTED (device null) before it returns; free disconnects.
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

public class RFIDWithUHFUSB extends LinkedReader {
    private static final RFIDWithUHFUSB INSTANCE = new RFIDWithUHFUSB();

    private RFIDWithUHFUSB() {
        super("usb");
    }

    public static RFIDWithUHFUSB getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) {
        if (context == null) return false;
        this.context = context;
        status(ConnectionStatus.CONNECTING, null);
        status(ConnectionStatus.CONNECTED, null);
        return true;
    }
}
