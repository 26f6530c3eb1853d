// Stand-in for the handheld's device SDK: the Bluetooth scanner used before connecting. The
// simulated readers answer to connect by address and send no advertisements, so a scan reports
// no devices.
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ScanBTCallback;

public class RFIDWithUHFBLEManage {
    private static final RFIDWithUHFBLEManage INSTANCE = new RFIDWithUHFBLEManage();

    public static RFIDWithUHFBLEManage getInstance() {
        return INSTANCE;
    }

    public void startScanBTDevices(ScanBTCallback callback, Context context) {
    }

    public void stopScanBTDevices() {
    }
}
