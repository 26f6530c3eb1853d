// Stand-in for the handheld's device SDK: not an SDK class but what the Bluetooth and USB readers
// share on top of the simulated reader: the link state with its listener, the trigger keys, battery,
// mainboard version, buzzer, the barcode scanner and the FastID / TagFocus read-back.
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

/**
 * Link changes reach the status listener synchronously, on the caller's thread. Whenever a
 * non-null key listener is set, each key code the field lists is pressed once, in order (down,
 * then up), 100 ms later on a daemon thread, to whichever listener is set at that moment while
 * the reader is connected. free() ends the link and forgets the listeners and context.
 */
abstract class LinkedReader extends UHFReader {
    Context context;
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile ConnectionStatusCallback<Object> statusCallback;
    private volatile KeyEventCallback keyCallback;

    LinkedReader(String kind) {
        super(kind);
    }

    @Override
    boolean ready() {
        return status == ConnectionStatus.CONNECTED;
    }

    void status(ConnectionStatus newStatus, Object device) {
        if (newStatus != ConnectionStatus.CONNECTED) halt();
        status = newStatus;
        ConnectionStatusCallback<Object> callback = statusCallback;
        if (callback != null) callback.getStatus(newStatus, device);
    }

    public ConnectionStatus getConnectStatus() {
        return status;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        statusCallback = callback;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        keyCallback = callback;
        if (callback == null) return;
        int[] codes = Field.get().keys();
        Field.later(100, () -> {
            for (int code : codes) {
                KeyEventCallback current = keyCallback;
                if (current == null || !ready()) return;
                current.onKeyDown(code);
                current.onKeyUp(code);
            }
        });
    }

    public boolean free() {
        if (status != ConnectionStatus.DISCONNECTED) status(ConnectionStatus.DISCONNECTED, null);
        halt();
        statusCallback = null;
        keyCallback = null;
        context = null;
        return true;
    }

    public int getBattery() {
        return ready() ? Field.get().readingInt("battery") : -1;
    }

    public String getSTM32Version() {
        return ready() ? Field.get().reading("mainboardVersion") : null;
    }

    public boolean setBeep(boolean on) {
        return put("beep", on, true);
    }

    /** 1 on, 0 off, -1 when not connected. */
    public int getFastID() {
        return ready() ? (settings().getBooleanValue("fastID") ? 1 : 0) : -1;
    }

    public int getTagfocus() {
        return ready() ? (settings().getBooleanValue("tagFocus") ? 1 : 0) : -1;
    }

    /** The next barcode in front of the reader's scanner, or null when none is left. */
    public byte[] scanBarcodeToBytes() {
        return ready() ? Field.get().nextBarcode() : null;
    }
}
