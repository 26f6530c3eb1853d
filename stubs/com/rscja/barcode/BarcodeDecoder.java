// Stand-in for the handheld's device SDK: the built-in barcode decoder. startScan decodes the next
// barcode of the simulated field and hands the decode listener, synchronously before startScan
// returns, an entity with result code 1, the bytes and their UTF-8 text; when no barcode is left,
// result code -1 and no data. stopScan has nothing to stop, as each scan ends at once.
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.Field;
import com.rscja.deviceapi.entity.BarcodeEntity;

import java.nio.charset.StandardCharsets;

public class BarcodeDecoder {
    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    private volatile boolean open;
    private volatile DecodeCallback decodeCallback;

    BarcodeDecoder() {
    }

    public boolean isOpen() {
        return open;
    }

    public boolean open(Context context) {
        open = context != null;
        return open;
    }

    public void close() {
        open = false;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public boolean startScan() {
        if (!open) return false;
        byte[] bytes = Field.get().nextBarcode();
        BarcodeEntity entity = bytes == null ? new BarcodeEntity(-1, null, null)
                : new BarcodeEntity(1, bytes, new String(bytes, StandardCharsets.UTF_8));
        DecodeCallback callback = decodeCallback;
        if (callback != null) callback.onDecodeComplete(entity);
        return true;
    }

    public void stopScan() {
    }
}
