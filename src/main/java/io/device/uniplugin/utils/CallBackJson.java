/*
 * Builds the JSON replies that modules return or pass to callbacks. reply makes an ordered object
 * with code and message. success adds the "success" message and one keyed value, so onInteger(20)
 * gives {"code":"0","message":"success","data":20} with keys in that order. The failure builders
 * that carry a value key put "" under it, so callers find the key whichever way the call went.
 */
package io.device.uniplugin.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The one reply envelope of every module: code "0" for success and "-1" for failure, a message,
 * then the value under a key that names it (as DeviceInfoModule builds it by hand). A failure
 * that has a value key carries "" there.
 */
public class CallBackJson {
    private static final String SUCCESS = "0";
    private static final String FAIL = "-1";

    private static JSONObject reply(String code, String message) {
        // true makes the object keep insertion order, so the serialized text always starts with
        // code, then message.
        JSONObject jsonObject = new JSONObject(true);
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;
    }

    private static JSONObject success(String key, Object value) {
        JSONObject jsonObject = reply(SUCCESS, "success");
        jsonObject.put(key, value);
        return jsonObject;
    }

    public static JSONObject onSuccess(String message) {
        return reply(SUCCESS, message);
    }

    public static JSONObject onFail(String message) {
        return reply(FAIL, message);
    }

    /**
     * Maps a bare outcome to message "success" or "fail" with no value key.
     */
    public static JSONObject onSuccessOrFail(boolean isSuccess) {
        return isSuccess ? onSuccess("success") : onFail("fail");
    }

    /**
     * A null string is what a device answers when it could not read, so it is a failure.
     */
    public static JSONObject onString(String data) {
        if (data == null) {
            JSONObject jsonObject = onFail("fail");
            jsonObject.put("data", "");
            return jsonObject;
        }
        return success("data", data);
    }

    public static JSONObject onInteger(int data) {
        return success("data", data);
    }

    public static JSONObject onBoolean(boolean data) {
        return success("data", data);
    }

    /**
     * Unlike onBoolean(boolean), the caller's message replaces "success".
     */
    public static JSONObject onBoolean(boolean data, String message) {
        JSONObject jsonObject = onSuccess(message);
        jsonObject.put("data", data);
        return jsonObject;
    }

    public static JSONObject onJson(JSONObject data) {
        return success("data", data);
    }

    /**
     * The int code is stored as its string, so -1 gives "-1", the same form as FAIL.
     */
    public static JSONObject onCodeAndMessage(int code, String message) {
        return reply(String.valueOf(code), message);
    }

    public static JSONObject onUhfTagList(JSONArray tagList) {
        return success("tagList", tagList);
    }

    public static JSONObject onBarcodeSuccess(String barcode) {
        return success("barcode", barcode);
    }

    /**
     * Yields {"code":"-1","message":"scan fail","barcode":""}, the shape Barcode2DModuleTest
     * expects for a failed scan.
     */
    public static JSONObject onBarcodeFail() {
        JSONObject jsonObject = onFail("scan fail");
        jsonObject.put("barcode", "");
        return jsonObject;
    }

    public static JSONObject onKeyDown(int keyCode) {
        return success("keyDown", keyCode);
    }

    public static JSONObject onKeyUp(int keyCode) {
        return success("keyUp", keyCode);
    }

    /**
     * The three version strings sit at the top level beside code and message, not under "data".
     */
    public static JSONObject onBluetoothVersion(String firmware, String hardware, String software) {
        JSONObject jsonObject = onSuccess("success");
        jsonObject.put("firmware", firmware);
        jsonObject.put("hardware", hardware);
        jsonObject.put("software", software);
        return jsonObject;
    }
}
