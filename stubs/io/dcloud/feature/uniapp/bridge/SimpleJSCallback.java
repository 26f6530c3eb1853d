// Stand-in for the uni-app runtime: its callback to a page. Each delivery is kept in order and
// handed to an optional listener; after a plain invoke the callback is spent and later calls are
// dropped, as in the runtime.
package io.dcloud.feature.uniapp.bridge;

import java.util.ArrayList;
import java.util.List;

public class SimpleJSCallback implements UniJSCallback {
    public interface Listener {
        void onCall(Object data, boolean keepAlive);
    }

    private final List<Object> calls = new ArrayList<>();
    private final Listener listener;
    private boolean spent;

    public SimpleJSCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void invoke(Object data) {
        deliver(data, false);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        deliver(data, true);
    }

    private synchronized void deliver(Object data, boolean keepAlive) {
        if (spent) return;
        spent = !keepAlive;
        calls.add(data);
        if (listener != null) listener.onCall(data, keepAlive);
    }

    /** Every delivery so far, oldest first. */
    public synchronized List<Object> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized boolean isSpent() {
        return spent;
    }
}
