// Stand-in for the handheld's device SDK: the listener for devices found by a Bluetooth scan.
package com.rscja.deviceapi.interfaces;

import android.bluetooth.BluetoothDevice;

public interface ScanBTCallback {
    void getDevices(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);
}
