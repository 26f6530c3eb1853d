/*
 * Bridges a UHF RFID reader attached over USB to the uni-app JavaScript side. Each method exposed
 * with UniJSMethod gets the shared reader from App.getInstance(). Most of them first refuse the
 * call unless its status is CONNECTED, then check fields of the JSON options, call the reader and
 * wrap the outcome in a CallBackJson object. open installs a status listener and initialises the
 * reader, and close frees it and drops the status and key listeners. Continuous inventory spans
 * calls: startRFID sets the shared App.usbInventoryFlag and starts ReadTagThread, which pushes tag
 * batches to a kept-alive JS callback until stopRFID clears that flag.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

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
import java.util.Map;

/**
 * USB协议模块
 */
public class USBModule extends UniModule {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "UsbModule";

    /**
     * 打开USB连接
     *
     * @param callback 回调
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject open(final UniJSCallback callback) {
        LogUtil.i(TAG, "usb open--");
        // The listener is installed on every call, before the status check below, so each call
        // hands the reader a listener wrapping its own callback, even when the call itself returns
        // "already open" or "opening". DISCONNECTED is pushed as 0, CONNECTED as 1 and CONNECTING
        // as 2; any other state sends nothing.
        App.getInstance().getUsbReader().setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object device) {
                if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                    LogUtil.i(TAG, "USB断开");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(0, "USB disconnected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTED) {
                    LogUtil.i(TAG, "USB连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(1, "USB connected"));
                } else if (connectionStatus == ConnectionStatus.CONNECTING) {
                    LogUtil.i(TAG, "USB正在连接");
                    callback.invokeAndKeepAlive(CallBackJson.onCodeAndMessage(2, "USB connecting"));
                }
            }
        });

        // The returned object only says whether init was attempted and succeeded; later
        // transitions reach JS only through the status listener installed above.
        ConnectionStatus connectStatus = App.getInstance().getUsbReader().getConnectStatus();
        // Only the DISCONNECTED state runs init, with the module's Android context. A CONNECTED
        // reader gives a failure result without being initialised again, and any other state, such
        // as CONNECTING, is reported as still opening.
        if (connectStatus == ConnectionStatus.DISCONNECTED) { // 未连接
            if (App.getInstance().getUsbReader().init(mUniSDKInstance.getContext())) {
                LogUtil.i(TAG, "init success");
                return CallBackJson.onSuccess("USB open success");
            } else {
                LogUtil.i(TAG, "init fail");
                return CallBackJson.onFail("USB open fail");
            }
        } else if (connectStatus == ConnectionStatus.CONNECTED) { // 已连接
            LogUtil.i(TAG, "USB已连接");
            return CallBackJson.onFail("USB already open");
        } else {
            LogUtil.i(TAG, "USB连接状态未知");
            return CallBackJson.onFail("USB opening");
        }
    }

    /**
     * 关闭USB连接
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject close() {
        LogUtil.i(TAG, "close--");
        // Closing is refused unless the reader is CONNECTED, so a reader in the CONNECTING state
        // is not freed through this method.
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not opened");
        }

        // The status and key listeners are cleared only after freeUsbReader reports success; on
        // failure both stay registered and their JS callbacks can still fire.
        if (App.getInstance().freeUsbReader()) {
            App.getInstance().getUsbReader().setConnectionStatusCallback(null);
            App.getInstance().getUsbReader().setKeyEventCallback(null);
            return CallBackJson.onSuccess("success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * 开始清点标签
     * 设备支持持续清点标签，此接口会保持与JS通信，设备端会循环返回清点到的标签，JS端需要设置回调接收标签
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = false)
    public void startRFID(UniJSCallback callback) {
        // The not-open failure is sent with invoke, not invokeAndKeepAlive, so that callback is
        // not kept for later messages.
        LogUtil.i(TAG, "UsbModule startRFID   " + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not open"));
            return;
        }

        // 使用Flag控制只开启一次循环盘点
        if (!App.getInstance().usbInventoryFlag) {
            // If startInventoryTag fails, the flag stays false and no thread is started, so a
            // later startRFID call tries again.
            boolean startFlag = App.getInstance().getUsbReader().startInventoryTag();
            LogUtil.i(TAG, "startRFID: " + startFlag);
            if (startFlag) {
                // The flag must be true before the thread starts, because ReadTagThread loops only
                // while it is set; a thread started first could find it false and end at once.
                App.getInstance().usbInventoryFlag = true;
                // The success reply uses invokeAndKeepAlive so the same callback stays usable for
                // the tag lists the thread sends afterwards.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                new ReadTagThread(callback).start();
            } else {
                callback.invoke(CallBackJson.onFail("start inventory fail"));
            }
        } else {
            // Callbacks from repeated calls get this one-off reply via invoke and receive no tags;
            // tag batches keep going to the callback of the call that started the inventory.
            callback.invoke(CallBackJson.onSuccess("inventory is running"));
        }
    }

    // 盘点线程
    private static class ReadTagThread extends Thread {
        /**
         * Kept-alive JS callback from startRFID; every tag batch of this inventory run, including
         * the final flush, goes to it.
         */
        private final UniJSCallback callback;

        public ReadTagThread(UniJSCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Tags are batched and sent to JS only when a new tag arrives and at least 200 ms have
            // passed since the last send. For example, tags read at 0, 50, 150 and 210 ms go out
            // as one list of four at 210 ms, and the timer restarts then. An empty buffer never
            // triggers a send; it only sleeps 10 ms before polling again. When the loop ends, the
            // tags still in the list go out as a last batch.
            List<UHFTAGInfo> tagList = new ArrayList<>();
            long startTime = System.currentTimeMillis();

            // The loop runs as long as the shared usbInventoryFlag is true. stopRFIDInventory and
            // App.freeUsbReader clear it.
            while (App.getInstance().usbInventoryFlag) {
                // The reader buffer is polled rather than waited on; a null result means nothing
                // is queued yet and leads to the short sleep below.
                UHFTAGInfo uhfTagInfo = App.getInstance().getUsbReader().readTagFromBuffer();
                if (uhfTagInfo != null) {
                    LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                    tagList.add(uhfTagInfo);
                    if (System.currentTimeMillis() - startTime >= 200) {
                        JSONObject data = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                        callback.invokeAndKeepAlive(data);

                        tagList.clear();
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    try {
                        // The 10 ms pause limits idle polling to roughly 100 buffer reads per
                        // second while no tags arrive.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; the loop goes on, so the thread ends only
                        // when usbInventoryFlag becomes false.
                        e.printStackTrace();
                    }
                }
            }
            if (!tagList.isEmpty()) {
                callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
            }
        }
    }

    /**
     * 停止清点标签
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopRFID() {
        // Stopping also requires CONNECTED; if the reader is no longer connected this returns
        // early and does not touch usbInventoryFlag.
        LogUtil.i(TAG, "stopRFID usbInventoryFlag=" + App.getInstance().usbInventoryFlag);
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else {
            boolean stopFlag = stopRFIDInventory();
            // The reply is a success object whenever the reader is connected; whether
            // stopInventory succeeded shows only in its message, "success" or "fail".
            return CallBackJson.onSuccess(stopFlag ? "success" : "fail");
        }
    }

    /**
     * 停止盘点标签
     */
    private boolean stopRFIDInventory() {
        // Stops the reader, waits, then clears the shared flag, and returns the reader's own stop
        // result to stopRFID.
        boolean stopFlag = App.getInstance().getUsbReader().stopInventory();
        try {
            // During this sleep the flag is still true, so ReadTagThread keeps polling the buffer
            // for about 400 ms and can still collect tags queued around the stop before its loop
            // ends and it flushes what it holds.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The flag is cleared even when stopInventory returned false, so the reading thread ends
        // and a later startRFID will try to start a new inventory.
        App.getInstance().usbInventoryFlag = false;
        return stopFlag;
    }

    // 日志输出用的参数副本，不含访问密码
    private static JSONObject withoutAccessPwd(JSONObject options) {
        // Copies the options into a new map so removing accessPwd affects only the logged copy;
        // the caller's options, read for the password afterwards, keep it. For example, options
        // holding bank 1 and an accessPwd are logged with bank 1 only.
        Map<String, Object> copy = new HashMap<>(options);
        copy.remove("accessPwd");
        return new JSONObject(copy);
    }

    /**
     * 设置盘点过滤条件
     *
     * @param options JSONObject 过滤条件参数
     *                <p>bank: 要过滤的内存区域 范围：1-3
     *                <p>ptr: 要过滤的内存数据的起始地址
     *                <p>cnt: 要过滤部分数据的长度
     *                <p>data: 要过滤的内存数据
     * @return 返回结果
     * <p>true 成功
     * <p>false 失败
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject options) {
        // Every check runs before any reader call: the connection first, then null options, then
        // the individual fields.
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFilter option=" + options);
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        // The null checks come first, so the unboxing in cnt != 0 and in the bank range test below
        // cannot throw. The emptiness clause rejects empty data only when cnt is nonzero; with cnt
        // 0, empty data is judged by isHexString alone, e.g. bank 1, ptr 32, cnt 0 with empty data
        // is not stopped by that clause.
        if (bank == null || ptr == null || cnt == null || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 1 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 1-3");
        }

        // ptr, cnt and data are forwarded unchanged, with no unit or length checks here, and
        // onSuccessOrFail turns the reader's boolean into the reply.
        boolean filterFlag = App.getInstance().getUsbReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + filterFlag);
        return CallBackJson.onSuccessOrFail(filterFlag);
    }

    /**
     * 读取标签内存数据
     *
     * @param options JSONObject 读取参数
     *                <p>bank: 内存区域 范围：0-3
     *                <p>ptr: 数据的起始地址
     *                <p>cnt: 数据的长度
     *                <p>accessPwd: 访问密码，必须提供
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        // The log goes through withoutAccessPwd so the password is not written out, while options
        // itself keeps it for the reads below.
        LogUtil.i(TAG, "readData option=" + withoutAccessPwd(options));
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String accessPwd = options.getString("accessPwd");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // The password is mandatory here; an empty or missing accessPwd is refused before the
        // reader is called.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.d(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        String data;
        // The presence of filterData alone picks the path. When it is present, the other three
        // filter fields must be set and filterData must be nonempty hex, or the call fails rather
        // than falling back to an unfiltered read. Filter fields sent without filterData are
        // ignored.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered overload takes the filter bank, pointer, count and data first, then the
            // target bank, ptr and cnt to read.
            data = App.getInstance().getUsbReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            data = App.getInstance().getUsbReader().readData(accessPwd, bank, ptr, cnt);
        }

        LogUtil.i(TAG, "readData: " + data);
        // Whatever string the reader returns is wrapped by onString as it is; no success or
        // failure test is made here.
        return CallBackJson.onString(data);
    }

    /**
     * 写标签内存数据
     *
     * @param options JSONObject 写入参数
     *                <p>bank: 内存区域 范围：0-3
     *                <p>ptr: 数据的起始地址
     *                <p>cnt: 数据的长度
     *                <p>accessPwd: 访问密码，必须提供
     *                <p>data: 写入数据
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        // Logged through withoutAccessPwd, as in readData.
        LogUtil.i(TAG, "writeData option=" + withoutAccessPwd(options));
        String accessPwd = options.getString("accessPwd");
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        String data = options.getString("data");
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // Unlike readData, the data to write must be present and hex; cnt is forwarded as given
        // and is not compared with the length of data.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.d(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        } else if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }

        // Same filter rule as readData: filterData present with incomplete or non-hex filter
        // fields fails the call.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // Filter arguments come before the target bank, ptr, cnt and data, in the same order
            // as the filtered readData overload.
            boolean writeFlag = App.getInstance().getUsbReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            return CallBackJson.onSuccessOrFail(writeFlag);
        } else {
            boolean writeFlag = App.getInstance().getUsbReader().writeData(accessPwd, bank, ptr, cnt, data);
            LogUtil.i(TAG, "writeData: " + writeFlag);
            return CallBackJson.onSuccessOrFail(writeFlag);
        }
    }

    /**
     * 锁定标签
     *
     * @param options JSONObject 锁定参数
     *                <p>accessPwd: 访问密码，必须提供
     *                <p>lockMode: 锁定模式
     *                <p>lockBank: 需要锁定或解锁的内存区域列表
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "writeData option=" + withoutAccessPwd(options));
        String accessPwd = options.getString("accessPwd");
        Integer lockMode = options.getInteger("lockMode");
        // A missing lockBank leaves the list empty, which the check below refuses; each element is
        // read with getInteger and kept in array order.
        JSONArray lockBankJSONArray = options.getJSONArray("lockBank");
        ArrayList<Integer> lockBankList = new ArrayList<>();
        if (lockBankJSONArray != null) {
            for (int i = 0; i < lockBankJSONArray.size(); i++) {
                lockBankList.add(lockBankJSONArray.getInteger(i));
            }
        }
        String filterData = options.getString("filterData");
        Integer filterBank = options.getInteger("filterBank");
        Integer filterPtr = options.getInteger("filterPtr");
        Integer filterCnt = options.getInteger("filterCnt");
        // Three things are required: a nonempty password, a lockMode and at least one bank, for
        // example lockBank [1, 3] together with a lockMode.
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBankList.size() == 0) {
            LogUtil.d(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }

        boolean lockFlag;
        // The reader builds the lock code string passed to lockMem from the bank list and mode. It
        // is computed before the filter fields are checked, so on a filter error it is discarded
        // unused.
        String lockCode = App.getInstance().getUsbReader().generateLockCode(lockBankList, lockMode);
        // Same filter rule as readData; the lock code above is passed unchanged to whichever
        // overload runs.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            lockFlag = App.getInstance().getUsbReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            lockFlag = App.getInstance().getUsbReader().lockMem(accessPwd, lockCode);
        }

        return CallBackJson.onSuccessOrFail(lockFlag);
    }

    /**
     * 销毁标签
     *
     * @param options JSONObject 销毁参数
     *                <p>accessPwd: 访问密码，必须提供
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        // Only the password is required; it is kept out of the log as in readData.
        LogUtil.i(TAG, "writeData option=" + withoutAccessPwd(options));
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
        // With filterData the filtered killTag overload receives the filter fields after the
        // password; without it only the password is passed.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.d(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            killFlag = App.getInstance().getUsbReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            killFlag = App.getInstance().getUsbReader().killTag(accessPwd);
        }

        return CallBackJson.onSuccessOrFail(killFlag);
    }

    /**
     * 设置频点区域
     *
     * @param options JSONObject 设置频点区域参数
     *                <p>freMode: 频点区域
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFrequencyMode option=" + options);
        // freMode is only checked for presence and goes to the reader unchanged; any rejection of
        // the value comes back as the reader's boolean.
        Integer mode = options.getInteger("freMode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setFrequencyMode(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取频点区域模式
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        // The raw int from the reader is returned via onInteger without being interpreted.
        int mode = App.getInstance().getUsbReader().getFrequencyMode();
        return CallBackJson.onInteger(mode);
    }

    /**
     * 设置功率
     *
     * @param options JSONObject 功率参数
     *                <p>power: 功率
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setPower option=" + options);
        // As with setFrequencyMode, only the presence of power is checked before the value goes to
        // the reader.
        Integer power = options.getInteger("power");
        if (power == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setPower(power);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取功率
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getUsbReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * 设置读写器的协议
     *
     * @param options JSONObject 协议参数
     *                <p>protocol: 协议类型
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setProtocol option=" + options);
        // protocol is only checked for presence; the reader's boolean becomes the reply.
        Integer protocol = options.getInteger("protocol");
        if (protocol == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取读写器的协议
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getUsbReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * 设置射频调整
     *
     * @param options JSONObject 射频调整参数
     *                <p>mode: 射频调整模式
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setRFLink option=" + options);
        // mode is only checked for presence before it is passed to setRFLink.
        Integer mode = options.getInteger("mode");
        if (mode == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取射频调整
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getRFLink");
        int mode = App.getInstance().getUsbReader().getRFLink();
        return CallBackJson.onInteger(mode);
    }

    /**
     * 设置自定义的Session和Target模式
     *
     * @param options JSONObject session,target参数
     *                <p>sessionId: session
     *                <p>target: target
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setSession option=" + options);
        Integer sessionId = options.getInteger("sessionId");
        Integer target = options.getInteger("target");
        if (sessionId == null || target == null) {
            return CallBackJson.onFail("params error");
        }

        // Session and target are changed by read, modify, write: the current Gen2 entity is
        // fetched, two fields replaced and the whole entity sent back, so its other fields keep
        // the values getGen2 returned. A null entity fails before anything is written.
        Gen2Entity gen2Entity = App.getInstance().getUsbReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        gen2Entity.setQuerySession(sessionId);
        gen2Entity.setQueryTarget(target);
        boolean setFlag = App.getInstance().getUsbReader().setGen2(gen2Entity);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取自定义的Session和Target模式
     *
     * @return 返回结果
     * <p>sessionId: session
     * <p>target: target
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getSession");
        // Only the two query fields are exposed, under the same keys setSession reads, so a
        // getSession result can be passed back to setSession.
        Gen2Entity gen2Entity = App.getInstance().getUsbReader().getGen2();
        if (gen2Entity == null) {
            return CallBackJson.onFail("fail");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", gen2Entity.getQuerySession());
        jsonObject.put("target", gen2Entity.getQueryTarget());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * 设置盘点模式
     *
     * @param options JSONObject mode,ptr,cnt参数
     *                mode为0或1时，ptr和cnt不需要设置
     *                <p>mode: 范围0~2
     *                0：epc模式、1：epc+tid模式、2：epc+tidUser模式
     *                <p>ptr: 起始地址
     *                <p>cnt: 长度
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setScanMode option=" + options);
        Integer mode = options.getInteger("mode");
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        // A missing mode fails with "params error", and short-circuiting keeps mode == 2 from
        // unboxing null. ptr and cnt are required only for mode 2. An out-of-range mode such as 5
        // passes this test and is refused by the next one.
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }

        if (mode < 0 || mode > 2) {
            return CallBackJson.onFail("mode must be 0, 1 or 2");
        }

        // The three branches cover the whole 0 to 2 range let through above, so setFlag is always
        // reassigned. For mode 2 with ptr 0 and cnt 6 the reader gets setEPCAndTIDUserMode(0, 6);
        // for modes 0 and 1 any ptr and cnt sent are ignored.
        boolean setFlag = false;
        if (mode == 0) {
            setFlag = App.getInstance().getUsbReader().setEPCMode();
        } else if (mode == 1) {
            setFlag = App.getInstance().getUsbReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            setFlag = App.getInstance().getUsbReader().setEPCAndTIDUserMode(ptr, cnt);
        }

        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取盘点模式
     *
     * @return JSONObject mode,ptr,cnt参数
     * <p>mode: 盘点模式
     * <p>ptr: 起始地址
     * <p>cnt: 长度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getScanMode");
        // The mode is always read through getEPCAndTIDUserMode; ptr and cnt come from the entity's
        // user offset and length, whatever the mode.
        InventoryModeEntity entity = App.getInstance().getUsbReader().getEPCAndTIDUserMode();
        if (entity == null) {
            return CallBackJson.onFail("fail");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mode", entity.getMode());
        jsonObject.put("ptr", entity.getUserOffset());
        jsonObject.put("cnt", entity.getUserLength());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * 设置快速盘点
     *
     * @param options JSONObject fastID参数
     *                <p>fastID: true: 开启    false: 关闭
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setFastID option=" + options);
        // A missing fastID gives null and is refused before the reader is called.
        Boolean fastID = options.getBoolean("fastID");
        if (fastID == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取快速盘点状态
     *
     * @return 返回结果
     * <p>true: 已开启    false: 已关闭
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFastID() {
        LogUtil.i(TAG, "getFastID");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        // The reader reports an int: 1 becomes true, 0 becomes false, and any other value, such as
        // -1, is returned as a failure.
        int fastID = App.getInstance().getUsbReader().getFastID();
        if (fastID == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (fastID == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * 设置TagFocus模式
     *
     * @param options JSONObject tagFocus参数
     *                <p>tagFocus: true: 开启    false: 关闭
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        } else if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }

        LogUtil.i(TAG, "setTagFocus option=" + options);
        // Same pattern as setFastID: a missing tagFocus is refused; otherwise the boolean goes to
        // the reader.
        Boolean tagFocus = options.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) {
            return CallBackJson.onFail("params error");
        }
        boolean setFlag = App.getInstance().getUsbReader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取TagFocus模式状态
     *
     * @return 返回结果
     * <p>true: 已开启    false: 已关闭
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTagFocus() {
        LogUtil.i(TAG, "getTagFocus");
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        // Same mapping as getFastID: 1 is on, 0 is off, anything else is a failure.
        int tagFocus = App.getInstance().getUsbReader().getTagfocus();
        if (tagFocus == 1) {
            return CallBackJson.onBoolean(true, "success");
        } else if (tagFocus == 0) {
            return CallBackJson.onBoolean(false, "success");
        } else {
            return CallBackJson.onFail("fail");
        }
    }

    /**
     * 设置按键事件，并保持通信
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void setKeyEvent(final UniJSCallback callback) {
        // Without a callback there is nothing to reply to, so the call returns without touching
        // the reader.
        if (callback == null) {
            return;
        }

        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            callback.invoke(CallBackJson.onFail("USB is not connected"));
            return;
        }

        LogUtil.i(TAG, "setKeyEvent");
        // The listener forwards each key down and key up, with its keyCode, to the same kept-alive
        // callback. It stays registered until removeKeyEvent, or a successful close, sets the
        // reader's key callback to null.
        App.getInstance().getUsbReader().setKeyEventCallback(new KeyEventCallback() {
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
        // The first reply also uses invokeAndKeepAlive; a plain invoke would leave the callback
        // unable to carry the later key events.
        callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
    }

    /**
     * 移除按键事件
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject removeKeyEvent() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "removeKeyEvent");
        // Only the reader's key listener is cleared; the JS callback given to setKeyEvent simply
        // stops receiving events.
        App.getInstance().getUsbReader().setKeyEventCallback(null);
        return CallBackJson.onSuccess("success");
    }

    /**
     * 获取模块电池电量
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBattery() {
        LogUtil.i(TAG, "getBattery");
        // Unlike the other getters here, this calls the reader whatever its connection state and
        // returns its int unchanged.
        int battery = App.getInstance().getUsbReader().getBattery();
        return CallBackJson.onInteger(battery);
    }

    /**
     * 获取Uhf模块温度
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getTemperature");
        // The temperature is returned as the reader's raw int.
        int temperature = App.getInstance().getUsbReader().getTemperature();
        return CallBackJson.onInteger(temperature);
    }

    /**
     * 获取Uhf模块固件版本号
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getUhfVersion");
        // The UHF module's version string is passed through onString unchanged.
        String firmwareVersion = App.getInstance().getUsbReader().getVersion();
        return CallBackJson.onString(firmwareVersion);
    }

    /**
     * 获取主板固件版本号
     *
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getMainboardVersion() {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "getMainboardVersion");
        // The mainboard version comes from getSTM32Version and is passed through unchanged.
        String mainboardVersion = App.getInstance().getUsbReader().getSTM32Version();
        return CallBackJson.onString(mainboardVersion);
    }

    /**
     * 设置蜂鸣器
     *
     * @param options JSONObject 蜂鸣器参数
     *                <p>buzzer: true:启用 false:关闭
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setBuzzer(JSONObject options) {
        // The connection is checked before options here, so a disconnected reader gives "USB is
        // not connected" even when options is null.
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        LogUtil.i(TAG, "setBuzzer");
        if (options == null) {
            return CallBackJson.onFail("params can not be null");
        }
        Boolean buzzer = options.getBoolean("buzzer");
        if (buzzer == null) {
            return CallBackJson.onFail("params error");
        }

        // setBeep receives the boolean as given, and its result becomes the reply.
        boolean setFlag = App.getInstance().getUsbReader().setBeep(buzzer);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 开始扫码
     *
     * @param options JSONObject 扫码参数
     *                <p>decodeFormat: 解码格式，不支持时使用Default
     * @return 返回结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject startBarcode(JSONObject options) {
        if (App.getInstance().getUsbReader().getConnectStatus() != ConnectionStatus.CONNECTED) {
            return CallBackJson.onFail("USB is not connected");
        }

        // Default is used when options is null and also when decodeFormat is missing or rejected
        // by ByteUtil.isSupportDecodeFormat, so a format name is always chosen.
        String decodeFormat = "Default";
        if (options != null) {
            String str = options.getString("decodeFormat");
            decodeFormat = ByteUtil.isSupportDecodeFormat(str) ? str : "Default";
        }

        // Each call runs one scan; the reader returns raw bytes, which are then turned into text
        // with the chosen format.
        byte[] dataBytes = App.getInstance().getUsbReader().scanBarcodeToBytes();
        String data = ByteUtil.byteToStringByDecodeFormat(dataBytes, decodeFormat);
        LogUtil.i(TAG, "startScan decodeFormat=" + decodeFormat + "  data=" + data + "  dataBytes=" + Arrays.toString(dataBytes));
        // The outcome rests on the raw bytes only: null gives onBarcodeFail, and any non-null
        // array, even an empty one, gives onBarcodeSuccess with the decoded text.
        if (dataBytes == null) {
            return CallBackJson.onBarcodeFail();
        } else {
            return CallBackJson.onBarcodeSuccess(data);
        }
    }
}
