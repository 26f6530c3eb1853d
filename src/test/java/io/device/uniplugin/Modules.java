package io.device.uniplugin;

import android.app.Activity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.SimpleJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Test support: modules made as the host makes them, and a fresh simulated world per test. */
public final class Modules {
    private static final String SAMPLE_FIELD = System.getProperty("stubs.field", "stubs/field.json");

    /** Creates a module with a page instance whose context is an Activity, as the host does. */
    public static <T extends UniModule> T create(Class<T> type) {
        try {
            T module = type.getDeclaredConstructor().newInstance();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            module.mUniSDKInstance = new UniSDKInstance(activity);
            return module;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Points the device stand-in at a copy of the field (the sample when json is null). */
    public static void field(String json) throws IOException {
        File file = File.createTempFile("field", ".json");
        file.deleteOnExit();
        if (json == null) {
            Files.copy(Paths.get(SAMPLE_FIELD), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(file.toPath(), json.getBytes("UTF-8"));
        }
        System.setProperty("stubs.field", file.getPath());
    }

    /** Releases every device that App holds, so that the next test starts from none. */
    public static void release() {
        App app = App.getInstance();
        app.freeReader();
        app.freeBleReader();
        app.freeUsbReader();
        app.freePrinter();
        app.freeBarcodeDecoder();
    }

    /** Waits up to ms for the callback to hold at least n deliveries and returns them. */
    public static List<Object> await(SimpleJSCallback callback, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (callback.getCalls().size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return callback.getCalls();
    }
}
