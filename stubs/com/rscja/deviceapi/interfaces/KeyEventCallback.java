// Stand-in for the handheld's device SDK: the listener for the trigger keys of a Bluetooth or USB
// reader.
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);
}
