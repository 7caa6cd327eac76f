package app.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer's part under Robolectric: starts MainActivity, posts calls to the bridge as
 * native-bridge.js does, and reads back what the bridge evaluates in the page.
 */
public final class BridgeHost {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    private final MessageHandler handler;
    private int nextCallbackId = 1;
    private int read;

    public BridgeHost() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        HostEnvironment.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts one call and waits for its reply; returns every reply and event that came meanwhile. */
    public List<JSONObject> post(String pluginId, String methodName, JSONObject options, long timeoutMillis)
        throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        handler.postMessage(message.toString());
        CountDownLatch queued = new CountDownLatch(1);
        bridge.execute(queued::countDown);
        queued.await(timeoutMillis, TimeUnit.MILLISECONDS);
        List<JSONObject> out = new ArrayList<>();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean replied = false;
            for (JSONObject o : drain()) {
                out.add(o);
                replied |= callbackId.equals(o.optString("callbackId")) && !o.has("event");
            }
            if (replied || System.currentTimeMillis() > deadline) {
                return out;
            }
            Thread.sleep(10);
        }
    }

    /** The reply to one call, or null when none came in time. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId);
        JSONObject reply = null;
        for (JSONObject o : post(pluginId, methodName, options, 20_000)) {
            if (callbackId.equals(o.optString("callbackId"))) {
                reply = o;
            }
        }
        return reply;
    }

    private List<JSONObject> drain() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        synchronized (RecordingWebView.SCRIPTS) {
            for (; read < RecordingWebView.SCRIPTS.size(); read++) {
                String script = RecordingWebView.SCRIPTS.get(read).trim();
                if (script.startsWith(REPLY) && script.endsWith(")")) {
                    out.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
                } else {
                    out.add(new JSONObject().put("event", script));
                }
            }
        }
        return out;
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
