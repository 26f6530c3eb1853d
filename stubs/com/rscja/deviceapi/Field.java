// Stand-in for the handheld's device SDK: not an SDK class but the simulated world all stand-in
// devices share, read from a JSON file (system property stubs.field, default stubs/field.json):
// {"tags": [{"epc", "tid", "user" (hex, whole 16-bit words), "accessPwd", "killPwd" (8 hex digits,
// default 00000000), "rssi"}], "barcodes": [hex bytes], "bluetooth": [addresses that answer],
// "keys": [trigger key codes], "settings": {a reader's initial settings}, "readings": {versions,
// battery, temperature}}. The world is loaded again whenever the property names another file, so
// its state (tag memory, killed tags, barcode cursor, reader settings) starts fresh per file.
package com.rscja.deviceapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Field {
    private static Field current;
    private static String currentPath;

    final List<Tag> tags = new ArrayList<>();
    private final List<byte[]> barcodes = new ArrayList<>();
    private int nextBarcode;
    private final JSONArray bluetooth;
    private final JSONArray keys;
    private final JSONObject readings;
    private final JSONObject settings;
    private final Map<String, JSONObject> readerSettings = new HashMap<>();

    private Field(JSONObject root) {
        for (Object tag : list(root, "tags")) {
            tags.add(new Tag((JSONObject) tag));
        }
        for (Object hex : list(root, "barcodes")) {
            byte[] b = new byte[hex.toString().length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.toString().substring(2 * i, 2 * i + 2), 16);
            }
            barcodes.add(b);
        }
        bluetooth = list(root, "bluetooth");
        keys = list(root, "keys");
        readings = root.containsKey("readings") ? root.getJSONObject("readings") : new JSONObject();
        settings = root.containsKey("settings") ? root.getJSONObject("settings") : new JSONObject();
    }

    private static JSONArray list(JSONObject root, String key) {
        return root.containsKey(key) ? root.getJSONArray(key) : new JSONArray();
    }

    /** The world of the file that stubs.field names now, loading it if it is not the last one. */
    public static synchronized Field get() {
        String path = System.getProperty("stubs.field", "stubs/field.json");
        if (!path.equals(currentPath)) {
            try {
                current = new Field(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            currentPath = path;
        }
        return current;
    }

    /** The next barcode in front of a scanner, or null when none is left. */
    public synchronized byte[] nextBarcode() {
        return nextBarcode < barcodes.size() ? barcodes.get(nextBarcode++).clone() : null;
    }

    public String reading(String key) {
        return readings.getString(key);
    }

    /** A numeric reading, or -1 when the file has none. */
    public int readingInt(String key) {
        Integer value = readings.getInteger(key);
        return value == null ? -1 : value;
    }

    boolean answers(String address) {
        for (Object a : bluetooth) {
            if (a.toString().equalsIgnoreCase(address)) return true;
        }
        return false;
    }

    int[] keys() {
        int[] codes = new int[keys.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = keys.getIntValue(i);
        }
        return codes;
    }

    /** The settings one kind of reader keeps, first copied from the file's "settings". */
    synchronized JSONObject settings(String kind) {
        return readerSettings.computeIfAbsent(kind, k -> new JSONObject(Collections.synchronizedMap(new HashMap<>(settings))));
    }

    /** Runs the task on a daemon thread after the delay. */
    static void later(long millis, Runnable task) {
        Thread thread = new Thread(() -> {
            pause(millis);
            task.run();
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
