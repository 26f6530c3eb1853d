// Stand-in for the handheld's device SDK: the listener a Bluetooth or USB reader tells of each
// change of its link state.
package com.rscja.deviceapi.interfaces;

public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus connectionStatus, T device);
}
