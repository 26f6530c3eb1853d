/*
 * Exposes a Bluetooth UHF RFID reader to JavaScript callers as a set of @UniJSMethod calls. Most
 * calls read an options JSONObject, confirm that the reader from App.getInstance().getBleReader()
 * reports CONNECTED, forward the values to the reader and wrap its answer with CallBackJson. State
 * shared between calls lives in the App singleton: the reader itself and bleInventoryFlag, which
 * startRFID sets, ReadTagThread polls and stopRFIDInventory clears. The expected order is connect,
 * then tag, setting and info calls, then disconnect, which stops a running inventory, detaches
 * callbacks and frees the reader. connect, startRFID and setKeyEvent run on the UI thread and
 * answer through callbacks; the rest return a JSONObject directly.
 */
package io.device.uniplugin.module;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.RFIDWithUHFBLEManage;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.ByteUtil;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds no state besides TAG, so every call works against the one reader and inventory flag held
 * by App.getInstance().
 */
public class BluetoothModule extends UniModule {

    private static final String TAG = "BluetoothModule";

    /**
     * Fails through the callback, in order, when options are null, when "mac" is missing, or when
     * it does not match isValidMac. A null callback returns silently. The reader is initialised
     * with the module's context on every call, before its status is checked. Only a DISCONNECTED
     * reader starts a connection; CONNECTING and CONNECTED both produce a failure message instead.
     * The outcome of a new connection arrives later through the status callback, not from this
     * method.
     */
    @UniJSMethod(uiThread = true)
    public void connect(JSONObject options, UniJSCallback callback) {
        LogUtil.i(TAG, "bluetooth connect()  option=" + options);
        if (callback == null) return;
        if (options == null) {
            callback.invoke(CallBackJson.onFail("params can not be null"));
            return;
        }
        String mac = options.getString("mac");
        if (mac == null) {
            callback.invoke(CallBackJson.onFail("params error"));
            return;
        }
        if (!isValidMac(mac)) {
            callback.invoke(CallBackJson.onFail("mac address is invalid"));
            return;
        }
        // Lower-case hex digits are upper-cased before the address reaches the scan and connect
        // steps.
        mac = mac.toUpperCase();

        App.getInstance().getBleReader().init(mUniSDKInstance.getContext());
        // Registering the status listener only in the DISCONNECTED branch replaces any earlier
        // listener just before a new attempt. The CONNECTING and CONNECTED branches leave the
        // current listener in place.
        if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.DISCONNECTED) {
            // 设置连接状态回调监听
            App.getInstance().getBleReader().setConnectionStatusCallback(new ConnectionStatusCallback() {
                @Override
                public void getStatus(ConnectionStatus connectionStatus, Object device) {
                    // Only CONNECTED and DISCONNECTED are answered. Each uses invoke, not
                    // invokeAndKeepAlive, so the first of these events gives the JS caller its
                    // result. Other statuses, such as CONNECTING, produce nothing.
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        LogUtil.i(TAG, "蓝牙连接成功");
                        callback.invoke(CallBackJson.onSuccess("success"));
                    } else if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                        LogUtil.i(TAG, "蓝牙连接失败");
                        callback.invoke(CallBackJson.onFail("Bluetooth connect fail"));
                    }
                }
            });
            searchAndConnectBT(mac);
        } else if (App.getInstance().getBleReader().getConnectStatus() == ConnectionStatus.CONNECTING) {
            LogUtil.i(TAG, "蓝牙正在连接");
            // invokeAndKeepAlive leaves this callback usable after the failure message.
            callback.invokeAndKeepAlive(CallBackJson.onFail("Bluetooth is connecting"));
        } else {
            LogUtil.i(TAG, "蓝牙已连接");
            callback.invoke(CallBackJson.onFail("Bluetooth is connected"));
        }

    }

    /**
     * Accepts six pairs of hex digits, each of the first five followed by ':' or '-'. The
     * separator is chosen per group, so mixed forms such as "0A:1B-2C:3D-4E:5F" also match. The
     * pattern is compiled on each call.
     */
    private boolean isValidMac(String macAddress) {
        if (macAddress == null) {
            return false;
        }
        String BLUETOOTH_MAC_ADDRESS_PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        Pattern pattern = Pattern.compile(BLUETOOTH_MAC_ADDRESS_PATTERN);
        return pattern.matcher(macAddress).matches();
    }

    /**
     * Starts a Bluetooth device scan whose callback ignores every result. A background thread then
     * waits 1000 ms, stops the scan and asks the reader to connect to the given address. The sleep
     * runs off the UI thread because connect is invoked there. Whether the connection succeeds is
     * reported through the status callback set in connect.
     */
    private void searchAndConnectBT(final String mac) {
        // 先搜索，再连接
        ScanBTCallback scanBTCallback = new ScanBTCallback() {
            @Override
            public void getDevices(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {
            }
        };
        RFIDWithUHFBLEManage.getInstance().startScanBTDevices(scanBTCallback, mUniSDKInstance.getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                RFIDWithUHFBLEManage.getInstance().stopScanBTDevices();
                // 开始连接
                App.getInstance().getBleReader().connect(mac);
            }
        }).start();

    }

    /**
     * Returns a failure unless the reader is CONNECTED. A running inventory is stopped first, and
     * that clears bleInventoryFlag, which ends ReadTagThread's loop. The key and status callbacks
     * are cleared before the link is dropped, so the callback registered by connect is no longer
     * attached when the reader disconnects. The reported result comes from freeBleReader, not from
     * disconnect().
     */
    @UniJSMethod(uiThread = false)
    public JSONObject disconnect() {
        LogUtil.i(TAG, "bluetooth disconnect()");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (App.getInstance().bleInventoryFlag) {
            stopRFIDInventory();
        }
        App.getInstance().getBleReader().setKeyEventCallback(null);
        App.getInstance().getBleReader().setConnectionStatusCallback(null);
        App.getInstance().getBleReader().disconnect();
        boolean flag = App.getInstance().freeBleReader();
        return CallBackJson.onSuccessOrFail(flag);
    }

    /**
     * On success the callback is kept alive: it first receives "success", then every tag batch
     * posted by ReadTagThread. The flag is set before the thread starts, so the thread's loop
     * condition holds from its first check. If inventory is already running, this returns
     * "inventory is running" as a success and starts no second thread; batches keep going to the
     * callback from the earlier call.
     */
    @UniJSMethod(uiThread = true)
    public void startRFID(UniJSCallback callback) {
        LogUtil.i(TAG, "BluetoothModule startRFID   " + App.getInstance().bleInventoryFlag);
        if (callback == null) {
            return;
        }
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("Bluetooth is not connected"));
            return;
        }
        if (!App.getInstance().bleInventoryFlag) {
            boolean startFlag = App.getInstance().getBleReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + startFlag);
            if (startFlag) {
                App.getInstance().bleInventoryFlag = true; //已开始识别
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                new ReadTagThread(callback).start();
            } else {
                callback.invoke(CallBackJson.onFail("start inventory fail"));
            }
        } else {
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    /**
     * Runs for one inventory session, draining the reader's tag buffer for as long as
     * bleInventoryFlag stays true. The flag is the only stop signal; the thread is never
     * interrupted or joined here.
     */
    private static class ReadTagThread extends Thread {
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Tags collect here and are sent as one batch, so the JS side gets grouped updates
            // rather than one call per tag.
            List<UHFTAGInfo> tagList = new ArrayList<>();
            long startTime = System.currentTimeMillis();
            while (App.getInstance().bleInventoryFlag) {
                UHFTAGInfo uhfTagInfo = App.getInstance().getBleReader().readTagFromBuffer();
                if (uhfTagInfo != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                    tagList.add(uhfTagInfo);
                    // The elapsed-time check runs only when a new tag arrives. For example, with
                    // tags read at 0, 50, 120 and 210 ms after the last send, the read at 210 ms
                    // sends all four. If reading pauses after 150 ms, the pending tags wait for
                    // the next tag or for the final flush after the loop.
                    if (System.currentTimeMillis() - startTime >= 200) {
                        JSONObject data = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                        callback.invokeAndKeepAlive(data);
                        tagList.clear();
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    try {
                        // An empty buffer gives a 10 ms pause, so an idle reader is not polled in
                        // a tight loop. An interrupt is only logged, and the loop keeps running
                        // while the flag is set.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Tags read since the last batch are sent once the loop ends.
            if (!tagList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
            }
        }
    }

    /**
     * Requires a connected reader. The answer is always built with onSuccess, and its message,
     * "success" or "fail", carries the outcome of stopInventory.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        LogUtil.i(TAG, "stopRFID bleInventoryFlag=" + App.getInstance().bleInventoryFlag);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        boolean stopFlag = stopRFIDInventory();
        return CallBackJson.onSuccess(stopFlag ? "success" : "fail");
    }

    /**
     * Stops the reader, then waits 200 ms before clearing bleInventoryFlag. During that pause
     * ReadTagThread keeps draining the buffer, so tags queued before the stop can still be read
     * and sent in its final flush. The flag is cleared even when stopInventory returns false, and
     * the reader's own result is returned.
     */
    private boolean stopRFIDInventory() {
        boolean stopFlag = App.getInstance().getBleReader().stopInventory();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        App.getInstance().bleInventoryFlag = false; //已结束识别
        return stopFlag;
    }

    /**
     * Requires bank, ptr and cnt, and data that passes isHexString. An empty data is also rejected
     * whenever cnt is non-zero. Bank must be 1–3; ptr and cnt are passed to the reader without a
     * range check.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFilter option=" + options);
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");

        if (bank == null || ptr == null || cnt == null || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        // The null checks above run first, so unboxing bank here never meets null.
        if (bank < 1 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }

        boolean filterFlag = App.getInstance().getBleReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + filterFlag);
        return CallBackJson.onSuccessOrFail(filterFlag);
    }

    /**
     * Requires bank, ptr, cnt and a non-empty accessPwd; bank must be 0–3. accessPwd is not
     * hex-checked here. Sending a "filterData" key selects the filtered read. In that case
     * filterBank, filterPtr and filterCnt are all required and filterData must be non-empty hex.
     * Whatever string the reader returns, including null, is passed to CallBackJson.onString.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "readData option=" + options);
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String accessPwd = options.getString("accessPwd");

        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");

        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        String data = null;
        // Only the presence of the "filterData" key chooses the branch. Filter fields sent without
        // it are ignored and the unfiltered read is used.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            data = App.getInstance().getBleReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            data = App.getInstance().getBleReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + data);
        return CallBackJson.onString(data);
    }

    /**
     * Requires bank, ptr, cnt, a non-empty accessPwd and non-empty hex data. No bank range is
     * checked here, unlike readData and setFilter. The optional filter follows the same rule as
     * readData: a "filterData" key selects the filtered write, and then all filter fields must be
     * valid.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");

        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");

        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        boolean writeFlag;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            writeFlag = App.getInstance().getBleReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
        } else {
            writeFlag = App.getInstance().getBleReader().writeData(accessPwd, bank, ptr, cnt, data);
            LogUtil.i(TAG, "writeData: " + writeFlag);
        }
        return CallBackJson.onSuccessOrFail(writeFlag);
    }

    /**
     * Builds the list of banks from the "lockBank" array. It needs accessPwd, lockMode and at
     * least one bank, and turns them into a lock code with the reader's generateLockCode. It then
     * locks either the tag matched by the optional filter or, without "filterData", the tag the
     * reader addresses by default.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        Integer lockMode = options.getInteger("lockMode");
        JSONArray lockBankJSONArray = options.getJSONArray("lockBank");
        ArrayList<Integer> lockBankList = new ArrayList<>();
        // A missing "lockBank" array leaves the list empty, and the check below then rejects the
        // call.
        if (lockBankJSONArray != null) {
            for (int i = 0; i < lockBankJSONArray.size(); i++) {
                lockBankList.add(lockBankJSONArray.getInteger(i));
            }
        }

        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");

        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBankList.size() == 0) {
            // 添加了filter不会导致此参数判断错误，因为filter的参数是可选的
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // The lock code is generated before the filter fields are validated, so it is computed
        // even for calls that then fail with "filter params error".
        String lockCode = App.getInstance().getBleReader().generateLockCode(lockBankList, lockMode);

        boolean lockFlag;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            lockFlag = App.getInstance().getBleReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            lockFlag = App.getInstance().getBleReader().lockMem(accessPwd, lockCode);
        }
        return CallBackJson.onSuccessOrFail(lockFlag);
    }

    /**
     * Only accessPwd is required. A "filterData" key switches to the filtered kill, and then
     * filterBank, filterPtr, filterCnt and hex filterData must all be valid.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");

        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }
        boolean killFlag;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            killFlag = App.getInstance().getBleReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            killFlag = App.getInstance().getBleReader().killTag(accessPwd);
        }
        return CallBackJson.onSuccessOrFail(killFlag);
    }

    /**
     * Reads the mode from the "freMode" key and passes it to the reader unchecked; the reader's
     * boolean decides success.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFrequencyMode option=" + options);
        Integer mode = options.getInteger("freMode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }

        boolean setFlag = App.getInstance().getBleReader().setFrequencyMode(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Returns the reader's integer as-is. No value is treated as a failure code here.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        int mode = App.getInstance().getBleReader().getFrequencyMode();
        return CallBackJson.onInteger(mode);
    }

    /**
     * Power is passed to the reader without a range check; the reader's boolean is the result.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setPower option=" + options);
        Integer power = options.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getBleReader().setPower(power);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Returns the reader's power value unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getBleReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * The protocol number is forwarded unchecked; validity is left to the reader.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setProtocol option=" + options);
        Integer protocol = options.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getBleReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Returns the reader's protocol number unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getBleReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * The link mode is read from the "mode" key and forwarded unchecked.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setRFLink option=" + options);
        Integer mode = options.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getBleReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Returns the reader's link mode unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getRFLink");
        int mode = App.getInstance().getBleReader().getRFLink();
        return CallBackJson.onInteger(mode);
    }

    /**
     * Reads, changes and writes back the reader's Gen2 settings. The current entity is fetched,
     * only query session and query target are replaced, and the whole entity is written back, so
     * every other Gen2 field keeps its current value. A null entity from the reader ends the call
     * with "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setSession option=" + options);
        Integer sessionId = options.getInteger("sessionId");
        Integer target = options.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }

        Gen2Entity gen2Entity = App.getInstance().getBleReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        gen2Entity.setQuerySession(sessionId);
        gen2Entity.setQueryTarget(target);
        boolean setFlag = App.getInstance().getBleReader().setGen2(gen2Entity);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Reports only the query session and target from the current Gen2 settings, under the same
     * keys setSession reads.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2Entity = App.getInstance().getBleReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", gen2Entity.getQuerySession());
        jsonObject.put("target", gen2Entity.getQueryTarget());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * Mode 0 selects EPC only, 1 EPC and TID, and 2 EPC, TID and user memory with ptr and cnt. The
     * null check runs before the range check. For example, {mode:2, ptr:0} fails with "params
     * error", while {mode:5} passes the null check and then fails the range check.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setScanMode option=" + options);
        Integer mode = options.getInteger("mode");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");

        //因为只有queryMode=2的参数为可选项，所以只要把这一项排除，其他的判空即可
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }
        if (mode < 0 || mode > 2) {
            return CallBackJson.onFail("mode should be 0, 1 or 2");
        }
        // The false default is never returned: the range check above guarantees that one of the
        // three branches runs.
        boolean setFlag = false;
        if (mode == 0) {
            setFlag = App.getInstance().getBleReader().setEPCMode();
        } else if (mode == 1) {
            setFlag = App.getInstance().getBleReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            setFlag = App.getInstance().getBleReader().setEPCAndTIDUserMode(ptr, cnt);
        }
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Reads the current mode and user-memory window back from the reader, mapping userOffset and
     * userLength to the "ptr" and "cnt" keys that setScanMode accepts. A null entity gives "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity epcAndTIDUserMode = App.getInstance().getBleReader().getEPCAndTIDUserMode();
        if (epcAndTIDUserMode == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mode", epcAndTIDUserMode.getMode());
        jsonObject.put("ptr", epcAndTIDUserMode.getUserOffset());
        jsonObject.put("cnt", epcAndTIDUserMode.getUserLength());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * A missing or non-boolean "fastID" gives "params error"; otherwise the reader's boolean is
     * the result.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setFastID option=" + options);
        Boolean fastID = options.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }

        boolean setFlag = App.getInstance().getBleReader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Maps the reader's integer to a boolean: 1 is true, 0 is false, and any other value is
     * reported as "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        int fastID = App.getInstance().getBleReader().getFastID();
        if (fastID == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (fastID == 0) {
            return CallBackJson.onBoolean(false, "success");
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * Needs a "tagFocus" boolean; the value is logged before the null check.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        LogUtil.i(TAG, "setTagFocus option=" + options);
        Boolean tagFocus = options.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }

        boolean setFlag = App.getInstance().getBleReader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Uses the same mapping as getFastID: 1 is true, 0 is false, anything else is "fail".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        int tagFocus = App.getInstance().getBleReader().getTagfocus();
        if (tagFocus == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (tagFocus == 0) {
            return CallBackJson.onBoolean(false, "success");
        }
        return CallBackJson.onFail("fail");
    }

    /**
     * Passes the "rssi" value to the reader as read and reports success whenever the reader is
     * connected and options are present. No result from the reader is consulted.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRssi(JSONObject options) {
        LogUtil.i(TAG, "setRssi" + options);
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean rssi = options.getBoolean("rssi");
        App.getInstance().getBleReader().setSupportRssi(rssi);
        return CallBackJson.onSuccess("success");
    }

    /**
     * Returns the reader's current RSSI support flag.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRssi() {
        LogUtil.i(TAG, "getRssi");
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        boolean rssi = App.getInstance().getBleReader().isSupportRssi();
        return CallBackJson.onBoolean(rssi);
    }

    /**
     * Options are optional. "decodeFormat" replaces "Default" only when
     * ByteUtil.isSupportDecodeFormat accepts it; an unsupported format falls back to "Default"
     * without an error. Success or failure depends on whether the raw bytes are null, not on the
     * decoded string.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        String decodeFormat = "Default";
        if (options != null) {
            String str = options.getString("decodeFormat");
            if (ByteUtil.isSupportDecodeFormat(str)) {
                decodeFormat = str;
            }
        }
        byte[] dataBytes = App.getInstance().getBleReader().scanBarcodeToBytes();
        String data = ByteUtil.byteToStringByDecodeFormat(dataBytes, decodeFormat);
        LogUtil.i(TAG, "startScan decodeFormat=" + decodeFormat + "  data=" + data + "  dataBytes=" + Arrays.toString(dataBytes));
        if (dataBytes == null) {
            return CallBackJson.onBarcodeFail();
        }
        return CallBackJson.onBarcodeSuccess(data);
    }

    /**
     * Replaces any key callback on the reader. The JS callback stays alive: it receives "success"
     * once, then one message per key press and per key release. removeKeyEvent and disconnect
     * detach it.
     */
    @UniJSMethod(uiThread = true)
    public void setKeyEvent(final UniJSCallback callback) {
        if (callback == null) return;
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("Bluetooth is not connected"));
            return;
        }
        LogUtil.i(TAG, "setKeyEvent");
        App.getInstance().getBleReader().setKeyEventCallback(new KeyEventCallback() {
            @Override
            public void onKeyDown(int keyCode) {
                LogUtil.i(TAG, "onKeyDown: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyDown(keyCode));
            }

            @Override
            public void onKeyUp(int keyCode) {
                LogUtil.i(TAG, "onKeyUp: " + keyCode);
                callback.invokeAndKeepAlive(CallBackJson.onKeyUp(keyCode));
            }
        });
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
    }

    /**
     * Detaching the reader's key callback means later key presses reach no JS callback.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "removeKeyEvent");
        App.getInstance().getBleReader().setKeyEventCallback(null);
        return CallBackJson.onSuccess("success");
    }

    /**
     * Queries the reader with no connection-status check and returns its integer as-is.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        int battery = App.getInstance().getBleReader().getBattery();
        return CallBackJson.onInteger(battery);
    }

    /**
     * Returns the reader's temperature reading unchanged.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getTemperature");
        int temperature = App.getInstance().getBleReader().getTemperature();
        return CallBackJson.onInteger(temperature);
    }

    /**
     * Returns the reader's getVersion string through onString.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getUhfVersion");
        String firmwareVersion = App.getInstance().getBleReader().getVersion();
        return CallBackJson.onString(firmwareVersion);
    }

    /**
     * Returns the reader's getSTM32Version string through onString.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getMainboardVersion");
        String mainboardVersion = App.getInstance().getBleReader().getSTM32Version();
        return CallBackJson.onString(mainboardVersion);
    }

    /**
     * Reads the FIRMWARE, HARDWARE and SOFTWARE entries from the reader's map; a missing key
     * yields a null for that field.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBluetoothVersion() {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "getBluetoothVersion");
        HashMap<String, String> bluetoothVersion = App.getInstance().getBleReader().getBluetoothVersion();
        String firmware = bluetoothVersion.get("FIRMWARE");
        String hardware = bluetoothVersion.get("HARDWARE");
        String software = bluetoothVersion.get("SOFTWARE");
        return CallBackJson.onBluetoothVersion(firmware, hardware, software);
    }

    /**
     * Forwards the "buzzer" boolean to the reader's setBeep; a missing value gives "params error".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBuzzer");
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean buzzer = options.getBoolean("buzzer");
        if (buzzer == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getBleReader().setBeep(buzzer);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * Rejects a missing or empty name. Any other string is sent to the reader unchanged, with no
     * length or character check.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBluetoothName(JSONObject options) {
        if (App.getInstance().getBleReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("Bluetooth is not connected");
        }
        LogUtil.i(TAG, "setBluetoothName");
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        String name = options.getString("name");
        if (name == null || name.equals("")) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getBleReader().setRemoteBluetoothName(name);
        return CallBackJson.onSuccessOrFail(setFlag);
    }
}
