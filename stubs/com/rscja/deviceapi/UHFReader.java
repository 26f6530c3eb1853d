// Stand-in for the handheld's device SDK: not an SDK class but the one simulated UHF reader that the
// UART, Bluetooth and USB readers share.
package com.rscja.deviceapi;

import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

/**
 * The reader works on the tags of the simulated field (see Field and Tag). Every operation refuses
 * (false, null or -1) unless the reader is ready: a UART reader powered on, a Bluetooth or USB
 * reader CONNECTED.
 * <p>
 * Tag memory: bank 0 RESERVED, 1 EPC, 2 TID, 3 USER; readData/writeData take word ptr/cnt and hex
 * (cnt words, 4 hex digits each). Filters (setFilter for inventory, the filter arguments of
 * read/write/lock/kill): bank 1-3, ptr and cnt in bits, hex data of at least cnt bits; cnt 0 means
 * no filter. Read/write/lock/kill act on the first live tag the filter selects.
 * <p>
 * Lock codes: generateLockCode(banks, mode) gives the 20-bit Gen2 lock payload (10 mask bits, then
 * 10 action bits) as 6 hex digits. Banks: 0 kill password, 1 access password, 2 EPC, 3 TID,
 * 4 USER. Modes: 0 unlock, 1 lock, 2 permanent unlock, 3 permanent lock. lockMem needs the tag's
 * access password (secured state).
 * <p>
 * Settings, kept per reader kind while the field file stays the same, initial values from its
 * "settings"; out of range means false and no change: power 5-30 (dBm), frequencyMode 0-7,
 * protocol 0-2, rfLink 0-3, Gen2 sel 0-3, session 0-3, target 0-1, q 0-15; scan mode 0 (EPC),
 * 1 (EPC+TID), 2 (EPC+TID+USER words userPtr.., userPtr >= 0, userCnt >= 1, userPtr + userCnt <= 32).
 * <p>
 * Inventory: a daemon thread runs a round every 50 ms; each round puts every live tag that the
 * inventory filter selects into the buffer that readTagFromBuffer polls.
 */
abstract class UHFReader {
    private static final Predicate<Tag> ALL = tag -> true;

    private final String kind;
    private final Queue<UHFTAGInfo> buffer = new ConcurrentLinkedQueue<>();
    private volatile Thread inventory;
    private volatile Predicate<Tag> filter = ALL;

    UHFReader(String kind) {
        this.kind = kind;
    }

    abstract boolean ready();

    /** Whether inventory results carry RSSI. */
    boolean withRssi() {
        return true;
    }

    JSONObject settings() {
        return Field.get().settings(kind);
    }

    /** Stores the setting if the reader is ready and the value valid. */
    boolean put(String key, Object value, boolean valid) {
        if (!ready() || !valid) return false;
        settings().put(key, value);
        return true;
    }

    int get(String key) {
        return ready() ? settings().getIntValue(key) : -1;
    }

    static boolean in(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /** Ends inventory and forgets the filter, as when the reader goes off or away. */
    void halt() {
        inventory = null;
        filter = ALL;
    }

    public synchronized boolean startInventoryTag() {
        if (!ready() || inventory != null) return false;
        buffer.clear();
        Thread thread = new Thread(this::rounds);
        thread.setDaemon(true);
        inventory = thread;
        thread.start();
        return true;
    }

    private void rounds() {
        while (inventory == Thread.currentThread()) {
            JSONObject s = settings();
            for (Tag tag : Field.get().tags) {
                if (tag.live() && filter.test(tag)) {
                    buffer.add(tag.info(s.getIntValue("mode"), s.getIntValue("userPtr"), s.getIntValue("userCnt"), withRssi()));
                }
            }
            Field.pause(50);
        }
    }

    public boolean stopInventory() {
        boolean running = inventory != null;
        inventory = null;
        return running;
    }

    public UHFTAGInfo readTagFromBuffer() {
        return buffer.poll();
    }

    public boolean setFilter(int bank, int ptr, int cnt, String data) {
        if (!ready() || !Tag.validFilter(bank, ptr, cnt, data)) return false;
        filter = cnt == 0 ? ALL : tag -> tag.selects(bank, ptr, cnt, data);
        return true;
    }

    /** The first live tag the filter selects, or null. */
    private Tag pick(int bank, int ptr, int cnt, String data) {
        if (!ready() || !Tag.validFilter(bank, ptr, cnt, data)) return null;
        for (Tag tag : Field.get().tags) {
            if (tag.live() && tag.selects(bank, ptr, cnt, data)) return tag;
        }
        return null;
    }

    public String readData(String accessPwd, int bank, int ptr, int cnt) {
        return readData(accessPwd, 1, 0, 0, null, bank, ptr, cnt);
    }

    public String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           int bank, int ptr, int cnt) {
        Tag tag = pick(filterBank, filterPtr, filterCnt, filterData);
        return tag == null ? null : tag.read(accessPwd, bank, ptr, cnt);
    }

    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        return writeData(accessPwd, 1, 0, 0, null, bank, ptr, cnt, data);
    }

    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int cnt, String data) {
        Tag tag = pick(filterBank, filterPtr, filterCnt, filterData);
        return tag != null && tag.write(accessPwd, bank, ptr, cnt, data);
    }

    /** Null for an unknown bank or mode. */
    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        if (lockBank == null || !in(lockMode, 0, 3)) return null;
        int action = (lockMode & 1) << 1 | lockMode >> 1;
        int code = 0;
        for (Integer bank : lockBank) {
            if (bank == null || !in(bank, 0, 4)) return null;
            int shift = 8 - 2 * bank;
            code |= 3 << (shift + 10) | action << shift;
        }
        return String.format("%06X", code);
    }

    public boolean lockMem(String accessPwd, String lockCode) {
        return lockMem(accessPwd, 1, 0, 0, null, lockCode);
    }

    public boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           String lockCode) {
        Tag tag = pick(filterBank, filterPtr, filterCnt, filterData);
        return tag != null && tag.lock(accessPwd, lockCode);
    }

    public boolean killTag(String killPwd) {
        return killTag(killPwd, 1, 0, 0, null);
    }

    public boolean killTag(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        Tag tag = pick(filterBank, filterPtr, filterCnt, filterData);
        return tag != null && tag.kill(killPwd);
    }

    public boolean setFrequencyMode(int mode) {
        return put("frequencyMode", mode, in(mode, 0, 7));
    }

    public int getFrequencyMode() {
        return get("frequencyMode");
    }

    public boolean setPower(int power) {
        return put("power", power, in(power, 5, 30));
    }

    public int getPower() {
        return get("power");
    }

    public boolean setProtocol(int protocol) {
        return put("protocol", protocol, in(protocol, 0, 2));
    }

    public int getProtocol() {
        return get("protocol");
    }

    public boolean setRFLink(int mode) {
        return put("rfLink", mode, in(mode, 0, 3));
    }

    public int getRFLink() {
        return get("rfLink");
    }

    public Gen2Entity getGen2() {
        if (!ready()) return null;
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQuerySel(get("sel"));
        gen2.setQuerySession(get("session"));
        gen2.setQueryTarget(get("target"));
        gen2.setQ(get("q"));
        return gen2;
    }

    public boolean setGen2(Gen2Entity gen2) {
        if (gen2 == null || !ready() || !in(gen2.getQuerySel(), 0, 3) || !in(gen2.getQuerySession(), 0, 3)
                || !in(gen2.getQueryTarget(), 0, 1) || !in(gen2.getQ(), 0, 15)) {
            return false;
        }
        JSONObject s = settings();
        s.put("sel", gen2.getQuerySel());
        s.put("session", gen2.getQuerySession());
        s.put("target", gen2.getQueryTarget());
        s.put("q", gen2.getQ());
        return true;
    }

    public boolean setEPCMode() {
        return put("mode", 0, true);
    }

    public boolean setEPCAndTIDMode() {
        return put("mode", 1, true);
    }

    public boolean setEPCAndTIDUserMode(int userPtr, int userCnt) {
        if (!ready() || !in(userPtr, 0, 31) || !in(userCnt, 1, 32 - userPtr)) return false;
        JSONObject s = settings();
        s.put("userPtr", userPtr);
        s.put("userCnt", userCnt);
        s.put("mode", 2);
        return true;
    }

    public InventoryModeEntity getEPCAndTIDUserMode() {
        return ready() ? new InventoryModeEntity(get("mode"), get("userPtr"), get("userCnt")) : null;
    }

    public boolean setFastID(boolean on) {
        return put("fastID", on, true);
    }

    public boolean setTagFocus(boolean on) {
        return put("tagFocus", on, true);
    }

    public String getVersion() {
        return ready() ? Field.get().reading("uhfVersion") : null;
    }

    public int getTemperature() {
        return ready() ? Field.get().readingInt("temperature") : -1;
    }
}
