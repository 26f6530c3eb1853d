// Stand-in for the handheld's device SDK: the link states of a Bluetooth or USB reader.
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
    CONNECTED, CONNECTING, DISCONNECTED
}
