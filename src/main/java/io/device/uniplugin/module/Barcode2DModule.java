/*
 * Exposes the shared barcode decoder to uni-app JavaScript: open opens it and registers a decode
 * listener, startScan and stopScan trigger scanning, and close shuts it down. Scan results do not
 * come back from startScan. They arrive later through the callback passed to open, converted to
 * text with the format held in decodeFormat, so open must run before scanning.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.ByteUtil;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;

import java.util.Arrays;

public class Barcode2DModule extends UniModule {
    private final String TAG = "Barcode2DModule";
    /**
     * Static, so one format is shared by every module instance and survives close and reopen; it
     * is read at each decode, so a change applies from the next scan on.
     */
    private static String decodeFormat = "Default";

    @UniJSMethod(uiThread = true)
    public void open(UniJSCallback callback) {
        LogUtil.i(TAG, "init--");
        if (!App.getInstance().getBarcodeDecoder().isOpen()) {
            // Opens only when the decoder is not already open, so a repeated open call goes
            // straight to success and registers the listener again.
            boolean isSuccess = App.getInstance().getBarcodeDecoder().open(mUniSDKInstance.getContext());
            if (!isSuccess) {
                callback.invoke(CallBackJson.onFail("init fail"));
                return;
            }
        }
        LogUtil.i(TAG, "init success");
        // invokeAndKeepAlive keeps the JS callback usable, which lets the listener below send
        // every later scan result through this same callback.
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("Barcode2DModule init success"));
        App.getInstance().getBarcodeDecoder().setDecodeCallback(new BarcodeDecoder.DecodeCallback() {
            @Override
            public void onDecodeComplete(BarcodeEntity barcodeEntity) {
                LogUtil.i(TAG, "decodeFormat=" + decodeFormat + " data=" + barcodeEntity.getBarcodeData() + "  dataBytes=" + Arrays.toString(barcodeEntity.getBarcodeBytesData()));
                // Result code 1 is treated as a successful decode; any other code is reported as a
                // barcode failure with no data.
                if (barcodeEntity.getResultCode() == 1) {
                    String decodeFormatString = ByteUtil.byteToStringByDecodeFormat(barcodeEntity.getBarcodeBytesData(),decodeFormat) ;
                    LogUtil.i(TAG, "onDecodeComplete decodeFormatString=" + decodeFormatString);
                    callback.invokeAndKeepAlive(CallBackJson.onBarcodeSuccess(decodeFormatString));
                } else {
                    callback.invokeAndKeepAlive(CallBackJson.onBarcodeFail());
                }
            }
        });

    }

    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "Barcode2DModule free--");
        // Closes the decoder but keeps the handle cached in App, so a later open reuses the same
        // object.
        if (App.getInstance().getBarcodeDecoder().isOpen()) {
            App.getInstance().getBarcodeDecoder().close();
        }
        return CallBackJson.onSuccess("Barcode2DModule free success");

    }

    @UniJSMethod(uiThread = false)
    public JSONObject startScan() {

        boolean result = App.getInstance().getBarcodeDecoder().startScan();
        LogUtil.i(TAG, "startScan  decodeFormat="+decodeFormat+"  result=" + result);
        return CallBackJson.onSuccessOrFail(result);

    }

    @UniJSMethod(uiThread = false)
    public JSONObject stopScan() {
        LogUtil.i(TAG, "stopScan--");
        App.getInstance().getBarcodeDecoder().stopScan();
        return CallBackJson.onSuccess("success");

    }


    /**
     * 设置Barcode2DModule编码格式 format  String
     * <p>
     * options.decodeFormat
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setDecodeFormat(JSONObject options) {
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setDecodeFormat option=" + options);
        String decodeFormat = options.getString("decodeFormat");
        boolean isSupportDecodeFormat = ByteUtil.isSupportDecodeFormat(decodeFormat);
        if (isSupportDecodeFormat) {
            // Class-qualified because the local decodeFormat shadows the static field; an
            // unsupported format leaves the previous one in place.
            Barcode2DModule.decodeFormat = decodeFormat;
            return CallBackJson.onSuccess("success");
        }

        return CallBackJson.onFail(decodeFormat +" is not support");
    }

    /**
     * 获取Barcode2DModule编码格式   String
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getDecodeFormat() {
        LogUtil.i(TAG, "getDecodeFormat");
        return CallBackJson.onString(decodeFormat);
    }


}
