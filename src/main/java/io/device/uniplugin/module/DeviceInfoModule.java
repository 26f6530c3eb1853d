/*
 * Reads device identifiers (serial number, IMEI, Bluetooth MAC and Wi-Fi MAC) through DeviceUtil
 * and wraps each one in a JSONObject for JavaScript. Every result carries code as a string, "0"
 * with message "success" or "-1" with "fail", and an empty or missing value always counts as
 * failure. Every call except getSN catches exceptions from DeviceUtil and treats them as an empty
 * value.
 */
package io.device.uniplugin.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.rscja.CWDeviceInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.utils.DeviceUtil;
import io.device.uniplugin.utils.LogUtil;

public class DeviceInfoModule extends UniModule {
    private final String TAG = "DeviceInfoModule";


    @UniJSMethod(uiThread = false)
    public JSONObject getSN() {
        JSONObject jsonObject = new JSONObject();
        String sn = DeviceUtil.getSerialNum(mUniSDKInstance.getContext());
        LogUtil.i(TAG, "getSN sn=" + sn);

        // TextUtils.isEmpty treats null and "" alike, so a null serial also takes the fail branch,
        // with sn set to "".
        if (TextUtils.isEmpty(sn)) {
            jsonObject.put("code", "-1");
            jsonObject.put("sn", "");
            jsonObject.put("message", "fail");
            return jsonObject;
        }

        jsonObject.put("code", "0");
        jsonObject.put("sn", sn);
        jsonObject.put("message", "success");

        return jsonObject;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getIMEI() {
        JSONObject jsonObject = new JSONObject();
        // Passed so that getImei can write a second value into imei2[0], which is read after the
        // call; the "" start value covers the case where nothing is written.
        String[] imei2 = {""};
        String imei = null;
        try {
            imei = DeviceUtil.getImei(mUniSDKInstance.getContext(), imei2);
        } catch (Exception e) {
            LogUtil.e(TAG, "getIMEI error" + e);
        }
        LogUtil.i(TAG, "getIMEI imei=" + imei + " imei2=" + imei2[0]);
        // Failure depends only on the first IMEI. On success the imei2 key is added only when the
        // second value is non-empty, so JavaScript may find it missing.
        if (imei == null || imei.isEmpty()) {
            jsonObject.put("code", "-1");
            jsonObject.put("message", "fail");
            jsonObject.put("imei1", "");
            jsonObject.put("imei2", "");
        } else {
            jsonObject.put("code", "0");
            jsonObject.put("message", "success");
            jsonObject.put("imei1", checkIMEI(imei));
            if (imei2[0] != null && !imei2[0].isEmpty()) {
                jsonObject.put("imei2", checkIMEI(imei2[0]));
            }
        }
        return jsonObject;
    }


    /**
     * On a device whose model equals platformName, appends "(ok)" when the IMEI starts with
     * imeiStart and "(Error)" otherwise; on any other model, and for empty input, data comes back
     * unchanged. For example, on that model "860123" becomes "860123(ok)".
     */
    private String checkIMEI(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        String platform = CWDeviceInfo.getDeviceInfo().getModel();
        String platformName = "P80_8953_90";
        String okSuffix = "(ok)";
        String errorSuffix = "(Error)";
        String imeiStart = "860";

        if (platform.equals(platformName)) {
            if (!data.startsWith(imeiStart)) {
                data = data + errorSuffix;
            } else {
                data = data + okSuffix;
            }
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBluetoothMac() {
        JSONObject jsonObject = new JSONObject();
        String mac = "";
        try {
            mac = DeviceUtil.getBluetoothAddress(mUniSDKInstance.getContext());
        } catch (Exception e) {
            LogUtil.e(TAG, "getBluetoothMac error" + e);
        }
        LogUtil.i(TAG, "getMac mac=" + mac);

        if (TextUtils.isEmpty(mac)) {
            jsonObject.put("code", "-1");
            jsonObject.put("mac", "");
            jsonObject.put("message", "fail");
            return jsonObject;
        }

        jsonObject.put("code", "0");
        jsonObject.put("mac", mac);
        jsonObject.put("message", "success");

        return jsonObject;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getWifiMac() {
        JSONObject jsonObject = new JSONObject();
        String mac = "";
        try {
            mac = DeviceUtil.getWifiMac(mUniSDKInstance.getContext(), false);
        } catch (Exception e) {
            LogUtil.e(TAG, "getWifiMac error" + e);
        }
        LogUtil.i(TAG, "getWifiMac mac=" + mac);

        if (TextUtils.isEmpty(mac)) {
            jsonObject.put("code", "-1");
            jsonObject.put("mac", "");
            jsonObject.put("message", "fail");
            return jsonObject;
        }

        jsonObject.put("code", "0");
        jsonObject.put("mac", mac);
        jsonObject.put("message", "success");

        return jsonObject;
    }


}
