/*
 * Drives uni-app native modules from typed lines inside a Robolectric test. main runs the class
 * through JUnitCore. run builds one Activity and copies the field file's "system" identities into
 * Robolectric shadows. It then maps module names to class names from package.json and reads
 * standard input until it ends. Each call line goes to call, which creates and caches the module
 * on first use, picks the @UniJSMethod by name and argument count, and builds arguments through
 * splitArgs and convert. Lines are written through the synchronized print, so callback output from
 * other threads and the input loop's output never mix within a line.
 */
package io.device.uniplugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, as a uni-app page runtime does it, under Robolectric: reads the registration in
 * package.json, creates a module the first time a call names it, gives it an instance whose
 * context is an Activity, and runs calls from standard input, one a line, such as
 * {@code RFIDModule.setPower({"power":20})}, {@code RFIDModule.startScan(callback)} or
 * {@code wait 500}. It prints every return value and every callback invocation. The phone's own
 * identities (serial, model, IMEIs, Bluetooth and Wi-Fi MAC) come from the "system" part of the
 * field file.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The match must cover the whole line. Group 1 is the module, group 2 the method, and group 3
     * everything between the first "(" and the last ")". For example,
     * RFIDModule.setPower({"power":20}) gives RFIDModule, setPower and {"power":20}.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");

    /**
     * One instance per module name, kept for the whole session, so state that one line sets up is
     * seen by later lines.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Numbers the callbacks handed out, starting at 1, so their printed deliveries can be told
     * apart.
     */
    private int callbacks;

    /**
     * The exit code is 0 only when run finishes without an uncaught exception; errors inside call
     * lines are printed, not thrown.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(HostExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Every module created later gets a UniSDKInstance wrapping this same Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The field file path comes from the stubs.field system property. A field without a
        // "system" object leaves the shadows unchanged, because system returns at once on null.
        system(activity, JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.field"))),
                StandardCharsets.UTF_8)).getJSONObject("system"));
        Map<String, String> registry = new HashMap<>();
        // package.json is read from the working directory, and only plugins of type "module" are
        // registered. A later entry with the same name overwrites an earlier one.
        JSONArray plugins = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            if ("module".equals(plugin.getString("type"))) {
                registry.put(plugin.getString("name"), plugin.getString("class"));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Blank and "#" lines are skipped silently; every other line is echoed with "> " before it
        // runs.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            // Sleeping lets callbacks from background work print before the next line. The count
            // is parsed outside the try below, so a non-numeric count ends the run.
            if (line.startsWith("wait ")) {
                Thread.sleep(Long.parseLong(line.substring(5).trim()));
                continue;
            }
            // An error ends only its own line. InvocationTargetException is unwrapped so the
            // module's own exception is printed. Other errors, such as bad syntax, an unknown
            // module or a failed conversion, print their message.
            try {
                call(line, registry, activity);
            } catch (InvocationTargetException e) {
                print("error: " + e.getCause());
            } catch (Exception e) {
                print("error: " + e.getMessage());
            }
        }
    }

    /**
     * Model and IMEIs are set only when present. The phone count is at least 1, so with no IMEIs
     * there is still one slot; with two IMEIs, slots 0 and 1 get them in order.
     */
    private static void system(Activity activity, JSONObject system) {
        if (system == null) return;
        ShadowBuild.setSerial(system.getString("serial"));
        if (system.containsKey("model")) ShadowBuild.setModel(system.getString("model"));
        JSONArray imeis = system.containsKey("imei") ? system.getJSONArray("imei") : new JSONArray();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneCount(Math.max(1, imeis.size()));
        for (int i = 0; i < imeis.size(); i++) phone.setImei(i, imeis.getString(i));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(system.getString("bluetoothMac"));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager is taken from the application context, the same way DeviceUtil.getWifiMac
        // reads it, so the MAC set here is the one it sees.
        shadowOf(wifi.getConnectionInfo()).setMacAddress(system.getString("wifiMac"));
    }

    private void call(String line, Map<String, String> registry, Activity activity) throws Exception {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("not a call: " + line);
        String name = m.group(1);
        UniModule module = modules.get(name);
        // The module is created with its no-arg constructor, and mUniSDKInstance is set before any
        // of its methods run.
        if (module == null) {
            if (!registry.containsKey(name)) throw new IllegalArgumentException("module " + name + " is not registered");
            module = (UniModule) Class.forName(registry.get(name)).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(name, module);
        }
        List<String> args = splitArgs(m.group(3));
        // getMethods includes inherited public methods. The first one that matches name,
        // @UniJSMethod and parameter count is used; arity alone does not choose between overloads.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(m.group(2)) && method.isAnnotationPresent(UniJSMethod.class)
                    && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
                Object result = method.invoke(module, values);
                // Void methods print nothing; any other result is printed as JSON after "= ",
                // including null.
                if (method.getReturnType() != void.class) print("= " + JSON.toJSONString(result));
                return;
            }
        }
        throw new IllegalArgumentException("no method " + name + "." + m.group(2) + " with " + args.size() + " argument(s)");
    }

    /**
     * The bare word callback becomes a new SimpleJSCallback with the next id, which prints
     * "keepAlive:" or "invoke:" for each delivery. Any other argument is parsed as JSON and then
     * cast to the parameter type, so "20" becomes an int and {"power":20} a JSONObject. A JSON
     * array is turned into a byte[] element by element.
     */
    private Object convert(String arg, Class<?> type) {
        if (arg.equals("callback")) {
            int id = ++callbacks;
            return new SimpleJSCallback((data, keepAlive) ->
                    print("callback#" + id + (keepAlive ? " keepAlive: " : " invoke: ") + JSON.toJSONString(data)));
        }
        Object value = JSON.parse(arg);
        if (type == byte[].class && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = array.getByteValue(i);
            return bytes;
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /** Splits at the commas that stand outside brackets and strings. */
    private static List<String> splitArgs(String text) {
        List<String> args = new ArrayList<>();
        // depth counts open { and [ outside strings. Inside a double-quoted string, a backslash
        // skips the next character so that \" does not end it.
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                // Only a comma at depth 0 ends an argument. For example, {"a":1,"b":2}, callback
                // splits into {"a":1,"b":2} and callback.
                args.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last piece is added only when it is not blank, so an empty pair of parentheses gives
        // zero arguments.
        if (!text.substring(start).trim().isEmpty()) args.add(text.substring(start).trim());
        return args;
    }

    /**
     * Synchronized because callback deliveries may print from threads other than the input loop.
     */
    private static synchronized void print(String text) {
        System.out.println(text);
    }
}
