/*
 * Exposes a UHF RFID reader to uni-app JavaScript as a set of synchronous and callback-based
 * methods, each a thin layer over the shared reader from App.getInstance().getReader(). Most
 * methods follow one pattern: refuse a null options object, read typed fields, check for missing
 * or malformed values, call the reader, and wrap the boolean, string, integer or JSON result with
 * CallBackJson. Scanning is the only stateful part: startScan sets the shared App.inventoryFlag
 * and starts a worker thread that drains the reader's tag buffer and sends batches through a
 * kept-alive callback. stopScan clears that flag, which ends the worker loop, so the two must be
 * called as a pair. Read, write, lock and kill take an optional filter that switches the call to
 * the reader overload taking filter arguments.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.device.uniplugin.App;
import io.device.uniplugin.utils.CallBackJson;
import io.device.uniplugin.utils.LogUtil;
import io.device.uniplugin.utils.StringUtil;
import io.device.uniplugin.utils.UHFUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no scan state of its own; the running flag lives on App, so every module instance and the
 * worker thread see the same value.
 */
public class RFIDModule extends UniModule {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private final String TAG = "RFIDModule";

    /**
     * 初始化
     */
    @UniJSMethod(uiThread = false)
    public JSONObject init() {
        LogUtil.i(TAG, "RFIDModule init--");
        // If the reader already reports power on, success is returned without calling init_R2000
        // again, so calling init twice is harmless.
        if (App.getInstance().getReader().isPowerOn()) return CallBackJson.onSuccess("RFIDModule init success");
        boolean initFlag = App.getInstance().getReader().init_R2000();
        // The reader's initialisation flag maps straight to a success or fail result.
        return CallBackJson.onSuccessOrFail(initFlag);
    }

    /**
     * 释放
     */
    @UniJSMethod(uiThread = false)
    public JSONObject free() {
        LogUtil.i(TAG, "RFIDModule free--");
        // Release is left to App.freeReader; inventoryFlag is not changed here.
        boolean freeFlag = App.getInstance().freeReader();
        return CallBackJson.onSuccessOrFail(freeFlag);
    }

    /**
     * 开始扫码
     * 批量盘点
     */
    @UniJSMethod(uiThread = true)
    public void startScan(UniJSCallback callback) {
        LogUtil.i(TAG, "RFIDModule startScan");
        // With no callback there is nowhere to deliver tags, so nothing is started and no result
        // is returned.
        if (null == callback) return;
        LogUtil.i(TAG, "inventoryFlag: " + App.getInstance().inventoryFlag);
        // Only one inventory runs at a time: when the flag is already true the call does nothing
        // and the callback is never invoked.
        if (!App.getInstance().inventoryFlag) {
            // The power check comes first so the script gets a clear message instead of a failed
            // start.
            if (!App.getInstance().getReader().isPowerOn()) {
                callback.invoke(CallBackJson.onFail("please init RFID first"));
                return;
            }
            boolean startFlag = App.getInstance().getReader().startInventoryTag();
            LogUtil.i(TAG, "startInventory: " + startFlag);
            if (startFlag) {
                // The flag is set before the worker starts, because the worker loop runs only
                // while it is true.
                App.getInstance().inventoryFlag = true;
                // invokeAndKeepAlive keeps the JavaScript callback usable, so this start message
                // and all later tag batches go through the same callback.
                callback.invokeAndKeepAlive(CallBackJson.onSuccess("success"));
                // 开启线程读取数据
                List<UHFTAGInfo> tagList = new ArrayList<>(); // 读取到的数据缓存
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 循环读取
                        long startTime = System.currentTimeMillis();
                        // The loop ends only when stopScan sets inventoryFlag to false; nothing
                        // else in this class stops it.
                        while (App.getInstance().inventoryFlag) {
                            // 从缓冲区获取数据
                            UHFTAGInfo uhfTagInfo = App.getInstance().getReader().readTagFromBuffer();
                            if (uhfTagInfo != null) {
                                LogUtil.v(TAG, "uhfTagInfo: " + uhfTagInfo);
                                tagList.add(uhfTagInfo); // 添加到缓存
                                // 每 200ms 回传一次结果
                                if (System.currentTimeMillis() - startTime >= 200) {
                                    JSONObject data = CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList));
                                    callback.invokeAndKeepAlive(data);
                                    // Clearing after the send means each tag is reported in
                                    // exactly one batch.
                                    tagList.clear(); // 清空缓存
                                    // The timer restarts from the moment of sending, not from the
                                    // previous deadline, so gaps are measured from the last batch.
                                    startTime = System.currentTimeMillis();
                                }
                            } else {
                                try {
                                    // With an empty buffer the thread waits 10 ms instead of
                                    // polling without pause.
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    // An interrupt is only logged and the loop goes on; the flag
                                    // still decides when it ends.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Tags read since the last batch are sent once the loop ends.
                        if (!tagList.isEmpty()) {
                            callback.invokeAndKeepAlive(CallBackJson.onUhfTagList(UHFUtil.uhfTagListToJson(tagList)));
                        }
                    }
                }).start();
            } else {
                // A failed start leaves inventoryFlag false and ends the callback with a one-shot
                // invoke.
                callback.invoke(CallBackJson.onFail("fail"));
            }
        }
    }

    /**
     * 结束扫码
     */
    @UniJSMethod(uiThread = false)
    public JSONObject stopScan() {
        LogUtil.i(TAG, "stopInventory   inventoryFlag=" + App.getInstance().inventoryFlag);
        // When no scan is running this returns success without calling the reader.
        if (App.getInstance().inventoryFlag) {
            boolean stopFlag = App.getInstance().getReader().stopInventory();
            LogUtil.i(TAG, "stopInventory: " + stopFlag);
            try {
                // The 200 ms pause keeps the flag true a little longer, so the worker can still
                // drain tags the reader buffered just before stopping.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is cleared even when stopInventory failed, so the worker always ends and
            // startScan can be called again.
            App.getInstance().inventoryFlag = false;
            return CallBackJson.onSuccessOrFail(stopFlag);
        } else {
            return CallBackJson.onSuccess("success");
        }
    }

    /**
     * 设置过滤
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFilter(JSONObject options) {
        // Filter values come from the options object; ptr and cnt are passed to the reader
        // unchanged.
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setFilter option=" + options);
        Integer bank = options.getInteger("bank"); // 目标标签的区域
        Integer ptr = options.getInteger("ptr"); // 开始匹配的位置
        Integer cnt = options.getInteger("cnt"); // 匹配的长度，为 0 时可不传匹配数据
        String data = options.getString("data"); // 需要匹配的数据（16进制）
        // All three numbers are required and data must pass isHexString; empty data is refused
        // unless cnt is 0, the case where no match data is needed.
        if (bank == null || ptr == null || cnt == null || !StringUtil.isHexString(data) || (StringUtil.isEmpty(data) && cnt != 0)) {
            LogUtil.i(TAG, "setFilter: params error");
            return CallBackJson.onFail("params error");
        }
        boolean filterFlag = App.getInstance().getReader().setFilter(bank, ptr, cnt, data);
        LogUtil.i(TAG, "setFilter: " + filterFlag);
        return CallBackJson.onSuccessOrFail(filterFlag);
    }

    /**
     * 读取tag数据
     * bank 范围 0-3：0 RESERVED，1 EPC，2 TID，3 USER
     */
    @UniJSMethod(uiThread = false)
    public JSONObject readData(JSONObject options) {
        // Bank selects the tag memory area to read; ptr and cnt set where to start and how much to
        // read.
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "readData option=" + options);
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr"); // 起始位置
        Integer cnt = options.getInteger("cnt"); // 读取的长度
        String accessPwd = options.getString("accessPwd"); // 访问密码
        String filterData = options.getString("filterData"); // 需要匹配的数据
        Integer filterBank = options.getInteger("filterBank"); // 过滤区域
        Integer filterPtr = options.getInteger("filterPtr"); // 过滤起始位置
        Integer filterCnt = options.getInteger("filterCnt"); // 过滤长度
        // The access password is required even for an unfiltered read; an empty string is refused
        // like a missing one.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "readData: params error");
            return CallBackJson.onFail("params error");
        }
        // Banks outside 0 to 3 are refused before the reader is called.
        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        String data;
        // 判断是否有过滤
        if (filterData != null) {
            // Once filterData is given, all filter fields must be present and the data must be
            // non-empty hex, or nothing is read.
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "readData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered overload takes the filter arguments first, then the target bank, ptr
            // and cnt.
            data = App.getInstance().getReader().readData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt);
        } else {
            data = App.getInstance().getReader().readData(accessPwd, bank, ptr, cnt);
        }
        LogUtil.i(TAG, "readData: " + data);
        // Whatever string the reader returns, including a failure value, is passed to the script
        // through onString without further checks.
        return CallBackJson.onString(data);
    }

    /**
     * 写数据
     * bank 范围 0-3：0 RESERVED，1 EPC，2 TID，3 USER
     */
    @UniJSMethod(uiThread = false)
    public JSONObject writeData(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        Integer bank = options.getInteger("bank");
        Integer ptr = options.getInteger("ptr"); // 起始位置
        Integer cnt = options.getInteger("cnt"); // 写入的长度
        String data = options.getString("data");
        String filterData = options.getString("filterData"); // 需要匹配的数据
        Integer filterBank = options.getInteger("filterBank"); // 过滤区域
        Integer filterPtr = options.getInteger("filterPtr"); // 过滤起始位置
        Integer filterCnt = options.getInteger("filterCnt"); // 过滤长度

        // Write data must be non-empty hex; cnt is not checked against the length of data here.
        if (bank == null || ptr == null || cnt == null || StringUtil.isEmpty(accessPwd) || StringUtil.isEmpty(data) || !StringUtil.isHexString(data)) {
            LogUtil.i(TAG, "writeData: params error");
            return CallBackJson.onFail("params error");
        }
        // Same bank range as readData: values 0 to 3 only.
        if (bank < 0 || bank > 3) {
            LogUtil.d(TAG, "setFilter: params error");
            return CallBackJson.onFail("Parameter bank required range: 0-3");
        }
        // The filter follows the same rules as readData: presence of filterData turns it on and
        // then every filter field is required.
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "writeData: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            boolean writeFlag = App.getInstance().getReader().writeData(accessPwd, filterBank, filterPtr, filterCnt, filterData, bank, ptr, cnt, data);
            // The filtered write returns here, so only the unfiltered path logs its result.
            return CallBackJson.onSuccessOrFail(writeFlag);
        }
        boolean writeFlag = App.getInstance().getReader().writeData(accessPwd, bank, ptr, cnt, data);
        LogUtil.i(TAG, "writeData: " + writeFlag);
        return CallBackJson.onSuccessOrFail(writeFlag);
    }

    /**
     * 锁定标签
     */
    @UniJSMethod(uiThread = false)
    public JSONObject lockTag(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        Integer lockMode = options.getInteger("lockMode");
        // lockBank is a JSON array of bank numbers; each entry is copied in order into an Integer
        // list for generateLockCode.
        JSONArray lockBankJSONArray = options.getJSONArray("lockBank");
        ArrayList<Integer> lockBankList = new ArrayList<>();
        if (lockBankJSONArray != null) {
            for (int i = 0; i < lockBankJSONArray.size(); i++) {
                lockBankList.add(lockBankJSONArray.getInteger(i));
            }
        }
        String filterData = options.getString("filterData"); // 需要匹配的数据
        Integer filterBank = options.getInteger("filterBank"); // 过滤区域
        Integer filterPtr = options.getInteger("filterPtr"); // 过滤起始位置
        Integer filterCnt = options.getInteger("filterCnt"); // 过滤长度

        // A missing or empty lockBank array leaves the list empty, which is refused along with a
        // missing password or lock mode.
        if (StringUtil.isEmpty(accessPwd) || lockMode == null || lockBankList.size() == 0) {
            LogUtil.i(TAG, "lockMem: params error");
            return CallBackJson.onFail("params error");
        }
        // The lock code is built from the bank list and mode before the filter is checked, so a
        // bad filter still returns a filter error without locking anything.
        String lockCode = App.getInstance().getReader().generateLockCode(lockBankList, lockMode);//生成lockCode
        boolean lockFlag;
        if (filterData != null) {
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "lockMem: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            // The filtered lock sends the same lock code, applied only to tags matching the
            // filter.
            lockFlag = App.getInstance().getReader().lockMem(accessPwd, filterBank, filterPtr, filterCnt, filterData, lockCode);
        } else {
            lockFlag = App.getInstance().getReader().lockMem(accessPwd, lockCode);
        }
        return CallBackJson.onSuccessOrFail(lockFlag);
    }

    /**
     * 销毁标签
     */
    @UniJSMethod(uiThread = false)
    public JSONObject killTag(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "writeData option=" + options);
        String accessPwd = options.getString("accessPwd");
        String filterData = options.getString("filterData"); // 需要匹配的数据
        Integer filterBank = options.getInteger("filterBank"); // 过滤区域
        Integer filterPtr = options.getInteger("filterPtr"); // 过滤起始位置
        Integer filterCnt = options.getInteger("filterCnt"); // 过滤长度

        // Only the access password is required; with no filterData the kill goes to the unfiltered
        // overload.
        if (StringUtil.isEmpty(accessPwd)) {
            LogUtil.i(TAG, "killTag: params error");
            return CallBackJson.onFail("params error");
        }
        boolean killFlag;
        if (filterData != null) {
            // Filter fields are checked the same way as in read, write and lock.
            if (filterBank == null || filterPtr == null || filterCnt == null || StringUtil.isEmpty(filterData) || !StringUtil.isHexString(filterData)) {
                LogUtil.i(TAG, "killTag: filter params error");
                return CallBackJson.onFail("filter params error");
            }
            killFlag = App.getInstance().getReader().killTag(accessPwd, filterBank, filterPtr, filterCnt, filterData);
        } else {
            killFlag = App.getInstance().getReader().killTag(accessPwd);
        }
        return CallBackJson.onSuccessOrFail(killFlag);
    }

    /**
     * 设置频率模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFrequencyMode(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setFrequencyMode option=" + options);
        // The option key is freMode; the value is passed to the reader without a range check.
        Integer mode = options.getInteger("freMode");
        if (mode == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setFrequencyMode(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取频率模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getFrequencyMode() {
        LogUtil.i(TAG, "getFrequencyMode");
        // The reader's integer is returned as is, including any failure value it may use.
        int mode = App.getInstance().getReader().getFrequencyMode();
        return CallBackJson.onInteger(mode);
    }

    /**
     * 设置发射功率
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPower(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setPower option=" + options);
        // Power is passed unchecked; any range limits are left to the reader.
        Integer power = options.getInteger("power");
        if (power == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setPower(power);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取发射功率
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPower() {
        LogUtil.i(TAG, "getPower");
        int power = App.getInstance().getReader().getPower();
        return CallBackJson.onInteger(power);
    }

    /**
     * 设置协议
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setProtocol(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setProtocol option=" + options);
        // A missing protocol is refused; any integer given is passed on.
        Integer protocol = options.getInteger("protocol");
        if (protocol == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setProtocol(protocol);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取协议
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getProtocol() {
        LogUtil.i(TAG, "getProtocol");
        int protocol = App.getInstance().getReader().getProtocol();
        return CallBackJson.onInteger(protocol);
    }

    /**
     * 设置RFLink
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setRFLink(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setRFLink option=" + options);
        // The RF link mode value goes to setRFLink with no range check here.
        Integer mode = options.getInteger("mode");
        if (mode == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setRFLink(mode);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取RFLink
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRFLink() {
        LogUtil.i(TAG, "getRFLink");
        int mode = App.getInstance().getReader().getRFLink();
        return CallBackJson.onInteger(mode);
    }

    /**
     * 设置Session
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setSession(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setSession option=" + options);
        // sessionId and target are both required, since both are written into the same Gen2
        // settings.
        Integer sessionId = options.getInteger("sessionId"); // query session
        Integer target = options.getInteger("target"); // query target
        if (sessionId == null || target == null) return CallBackJson.onFail("params error");
        // The current Gen2 settings are read first and only the query session and target are
        // changed, so the other Gen2 values are written back as they were read.
        Gen2Entity gen2Entity = App.getInstance().getReader().getGen2();
        // If the reader cannot return its Gen2 settings, nothing is written.
        if (gen2Entity == null) return CallBackJson.onFail("fail");
        gen2Entity.setQuerySession(sessionId);
        gen2Entity.setQueryTarget(target);
        boolean setFlag = App.getInstance().getReader().setGen2(gen2Entity);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取Session
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSession() {
        LogUtil.i(TAG, "getSession");
        Gen2Entity gen2Entity = App.getInstance().getReader().getGen2();
        if (gen2Entity == null) return CallBackJson.onFail("fail");
        // Only the session and target are returned, under the same keys setSession reads.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", gen2Entity.getQuerySession());
        jsonObject.put("target", gen2Entity.getQueryTarget());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * 设置盘存模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setScanMode(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setScanMode option=" + options);
        Integer mode = options.getInteger("mode"); // 0(仅EPC)、1(EPC+TID)、2(EPC+TID+USER)
        Integer ptr = options.getInteger("ptr");
        Integer cnt = options.getInteger("cnt");
        // ptr and cnt are required only for mode 2, where they give the user-area range; modes 0
        // and 1 ignore them.
        if (mode == null || (mode == 2 && (ptr == null || cnt == null))) {
            return CallBackJson.onFail("params error");
        }
        // This range check comes after the null check because mode is unboxed here.
        if (mode < 0 || mode > 2) return CallBackJson.onFail("mode should be 0, 1 or 2");
        boolean setFlag = false;
        if (mode == 0) {
            setFlag = App.getInstance().getReader().setEPCMode();
        } else if (mode == 1) {
            setFlag = App.getInstance().getReader().setEPCAndTIDMode();
        } else if (mode == 2) {
            // Only this branch uses ptr and cnt, both already checked non-null for mode 2.
            setFlag = App.getInstance().getReader().setEPCAndTIDUserMode(ptr, cnt);
        }
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取盘存模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanMode() {
        LogUtil.i(TAG, "getScanMode");
        InventoryModeEntity epcAndTIDUserMode = App.getInstance().getReader().getEPCAndTIDUserMode();
        if (epcAndTIDUserMode == null) return CallBackJson.onFail("fail");
        JSONObject jsonObject = new JSONObject();
        // The user offset and length are returned as ptr and cnt, matching the keys setScanMode
        // reads.
        jsonObject.put("mode", epcAndTIDUserMode.getMode());
        jsonObject.put("ptr", epcAndTIDUserMode.getUserOffset());
        jsonObject.put("cnt", epcAndTIDUserMode.getUserLength());
        return CallBackJson.onJson(jsonObject);
    }

    /**
     * 设置FastID
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setFastID(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setFastID option=" + options);
        // Reading a boxed Boolean lets a missing key be told apart from false.
        Boolean fastID = options.getBoolean("fastID");
        if (fastID == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setFastID(fastID);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 设置TagFocus
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setTagFocus(JSONObject options) {
        if (options == null) return CallBackJson.onFail("params can not be null");
        LogUtil.i(TAG, "setTagFocus option=" + options);
        // As with fastID, a missing key gives null and is refused, while false is a valid setting.
        Boolean tagFocus = options.getBoolean("tagFocus");
        LogUtil.i(TAG, "setTagFocus tagFocus=" + tagFocus);
        if (tagFocus == null) return CallBackJson.onFail("params error");
        boolean setFlag = App.getInstance().getReader().setTagFocus(tagFocus);
        return CallBackJson.onSuccessOrFail(setFlag);
    }

    /**
     * 获取UHF固件版本
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getUhfVersion() {
        LogUtil.i(TAG, "getUhfVersion");
        // The version string is returned as the reader gives it, with no null check here.
        String firmwareVersion = App.getInstance().getReader().getVersion();
        return CallBackJson.onString(firmwareVersion);
    }

    /**
     * 获取UHF硬件版本
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getHardwareVersion() {
        LogUtil.i(TAG, "getHardwareVersion");
        // Same pass-through as getUhfVersion, for the hardware version string.
        String hardwareVersion = App.getInstance().getReader().getHardwareVersion();
        return CallBackJson.onString(hardwareVersion);
    }

    /**
     * 获取UHF硬件温度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getTemperature() {
        LogUtil.i(TAG, "getTemperature");
        // The temperature integer is returned without any conversion or check.
        int temperature = App.getInstance().getReader().getTemperature();
        return CallBackJson.onInteger(temperature);
    }

}
