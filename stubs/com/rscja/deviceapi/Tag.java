// Stand-in for the handheld's device SDK: not an SDK class but one EPC Gen2 tag of the simulated
// field, with its memory, passwords and lock state.
package com.rscja.deviceapi;

import com.alibaba.fastjson.JSONObject;
import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Memory is kept as 16-bit words per bank: 0 RESERVED (kill password words 0-1, access password
 * words 2-3), 1 EPC (StoredCRC word 0, computed on each access; PC word 1, whose top 5 bits give
 * the EPC length in words; EPC from word 2), 2 TID, 3 USER. A password of 00000000 reaches the open
 * state; the tag's own access password reaches the secured state; any other password is refused.
 * The lock state has the layout of the action half of a lock payload: two bits (lock, permalock)
 * per field, kill password at bits 9-8, access password 7-6, EPC 5-4, TID 3-2, USER 1-0.
 * Per field: 00 and 01 open; 10 only in the secured state; 11 never. A field guards writes (and,
 * for the two passwords, reads too). A field whose permalock bit is set cannot change.
 */
class Tag {
    private static final int OPEN = 0;
    private static final int SECURED = 1;

    private final int[][] mem = new int[4][];
    private final String rssi;
    private int lock;
    private volatile boolean killed;

    Tag(JSONObject o) {
        int[] epc = words(o, "epc", "");
        mem[0] = new int[4];
        System.arraycopy(words(o, "killPwd", "00000000"), 0, mem[0], 0, 2);
        System.arraycopy(words(o, "accessPwd", "00000000"), 0, mem[0], 2, 2);
        mem[1] = new int[epc.length + 2];
        mem[1][1] = epc.length << 11;
        System.arraycopy(epc, 0, mem[1], 2, epc.length);
        mem[2] = words(o, "tid", "");
        mem[3] = words(o, "user", "");
        rssi = o.getString("rssi");
    }

    private static int[] words(JSONObject o, String key, String absent) {
        String hex = o.containsKey(key) ? o.getString(key) : absent;
        int[] w = words(hex);
        if (w == null || key.endsWith("Pwd") && w.length != 2) {
            throw new IllegalArgumentException("field file: bad " + key + " " + hex);
        }
        return w;
    }

    /** Hex (whole words) to words, or null if it is not that. */
    static int[] words(String hex) {
        if (hex == null || !hex.matches("([0-9A-Fa-f]{4})*")) return null;
        int[] w = new int[hex.length() / 4];
        for (int i = 0; i < w.length; i++) {
            w[i] = Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16);
        }
        return w;
    }

    /** Filter check: cnt 0 is no filter; else bank 1-3, ptr and cnt in bits, data hex of cnt bits. */
    static boolean validFilter(int bank, int ptr, int cnt, String data) {
        return cnt == 0 || bank >= 1 && bank <= 3 && ptr >= 0 && cnt > 0 && data != null
                && data.matches("[0-9A-Fa-f]*") && data.length() * 4 >= cnt;
    }

    boolean live() {
        return !killed;
    }

    synchronized boolean selects(int bank, int ptr, int cnt, String data) {
        if (cnt == 0) return true;
        if (!validFilter(bank, ptr, cnt, data) || ptr + cnt > bank(bank).length * 16) return false;
        for (int i = 0; i < cnt; i++) {
            int p = ptr + i;
            int memoryBit = mem[bank][p / 16] >> (15 - p % 16) & 1;
            int dataBit = Character.digit(data.charAt(i / 4), 16) >> (3 - i % 4) & 1;
            if (memoryBit != dataBit) return false;
        }
        return true;
    }

    synchronized UHFTAGInfo info(int mode, int userPtr, int userCnt, boolean withRssi) {
        String epc = hex(1, 2, epcWords());
        String tid = mode >= 1 ? hex(2, 0, mem[2].length) : null;
        String user = mode == 2 ? hex(3, userPtr, userCnt) : null;
        return new UHFTAGInfo(epc == null ? "" : epc, tid, user, withRssi ? rssi : null);
    }

    synchronized String read(String pwd, int bank, int ptr, int cnt) {
        int state = access(pwd);
        String data = hex(bank, ptr, cnt);
        if (state < 0 || data == null) return null;
        for (int w = ptr; bank == 0 && w < ptr + cnt; w++) {
            if (!allows(w / 2, state)) return null;
        }
        return data;
    }

    synchronized boolean write(String pwd, int bank, int ptr, int cnt, String data) {
        int state = access(pwd);
        int[] w = words(data);
        if (state < 0 || w == null || w.length != cnt || hex(bank, ptr, cnt) == null) return false;
        for (int i = ptr; i < ptr + cnt; i++) {
            if (!allows(bank == 0 ? i / 2 : bank + 1, state)) return false;
        }
        System.arraycopy(w, 0, mem[bank], ptr, cnt);
        return true;
    }

    synchronized boolean lock(String pwd, String lockCode) {
        if (access(pwd) != SECURED || lockCode == null || !lockCode.matches("[0-9A-Fa-f]{1,6}")) return false;
        int code = Integer.parseInt(lockCode, 16);
        if (code > 0xFFFFF) return false;
        int mask = code >> 10 & 0x3FF;
        int action = code & 0x3FF;
        int changed = (lock ^ action) & mask;
        for (int bit = 0; bit < 10; bit += 2) {
            if ((lock >> bit & 1) == 1 && (changed >> bit & 3) != 0) return false;
        }
        lock = lock & ~mask | action & mask;
        return true;
    }

    synchronized boolean kill(String pwd) {
        if (pwd == null || !pwd.matches("[0-9A-Fa-f]{8}") || pwd.matches("0{8}") || !pwd.equalsIgnoreCase(hex(0, 0, 2))) {
            return false;
        }
        killed = true;
        return true;
    }

    /** -1 refused, OPEN or SECURED. */
    private int access(String pwd) {
        if (pwd == null || !pwd.matches("[0-9A-Fa-f]{8}")) return -1;
        if (pwd.equalsIgnoreCase(hex(0, 2, 2))) return SECURED;
        return pwd.matches("0{8}") ? OPEN : -1;
    }

    /** Whether lock field 0-4 (kill pwd, access pwd, EPC, TID, USER) may be used in this state. */
    private boolean allows(int field, int state) {
        int bits = lock >> (8 - 2 * field) & 3;
        return bits < 2 || bits == 2 && state == SECURED;
    }

    private int epcWords() {
        return Math.min(mem[1][1] >> 11, mem[1].length - 2);
    }

    /** Upper-case hex of words ptr..ptr+cnt-1 of the bank, or null when out of range. */
    private String hex(int bank, int ptr, int cnt) {
        if (bank < 0 || bank > 3 || ptr < 0 || cnt < 1 || ptr + cnt > bank(bank).length) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = ptr; i < ptr + cnt; i++) {
            sb.append(String.format("%04X", mem[bank][i]));
        }
        return sb.toString();
    }

    /** The bank's words; for the EPC bank, StoredCRC (CRC-16 over PC and EPC) is updated first. */
    private int[] bank(int bank) {
        if (bank == 1) {
            int crc = 0xFFFF;
            for (int w = 1; w < epcWords() + 2; w++) {
                for (int i = 15; i >= 0; i--) {
                    boolean xor = ((crc >> 15 ^ mem[1][w] >> i) & 1) == 1;
                    crc = (crc << 1 & 0xFFFF) ^ (xor ? 0x1021 : 0);
                }
            }
            mem[1][0] = ~crc & 0xFFFF;
        }
        return mem[bank];
    }
}
