package app.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
    /** The last activity started for a result and not answered yet, and the call that started it. */
    private ShadowActivity.IntentForResult started;
    private String startedBy;

    public BridgeHost() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        // What Android sets up at process start, before the activity is built.
        HostEnvironment.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts one call and waits for its reply; returns every reply and event that came meanwhile. */
    public List<JSONObject> post(String pluginId, String methodName, JSONObject options, long timeoutMillis)
        throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        // The page's Capacitor core rejects a method that the plugin does not list, without posting it.
        PluginHandle plugin = bridge.getPlugin(pluginId);
        if (plugin != null && plugin.getMethods().stream().noneMatch(m -> m.getName().equals(methodName))) {
            List<JSONObject> out = new ArrayList<>();
            out.add(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName)
                .put("success", false).put("error", new JSONObject().put("code", "UNIMPLEMENTED")
                    .put("message", "\"" + pluginId + "." + methodName + "()\" is not implemented on android")));
            return out;
        }
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options == null ? new JSONObject() : options);
        handler.postMessage(message.toString());
        CountDownLatch queued = new CountDownLatch(1);
        bridge.execute(queued::countDown);
        queued.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return await(callbackId, timeoutMillis);
    }

    /** The intent of the last activity started for a result and not answered yet, or null. */
    public Intent started() {
        return started == null ? null : started.intent;
    }

    /** Answers the last activity started for a result, then waits for the reply of the call that started it. */
    public List<JSONObject> answer(int resultCode, Intent data, long timeoutMillis) throws Exception {
        if (started == null) throw new IllegalStateException("no activity was started for a result");
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        started = null;
        return await(startedBy, timeoutMillis);
    }

    /**
     * Waits for the reply to a call; returns every reply and event that came meanwhile. An activity
     * started for a result ends the wait early: its answer is the next step.
     */
    private List<JSONObject> await(String callbackId, long timeoutMillis) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean replied = false;
            for (JSONObject o : drain()) {
                out.add(o);
                replied |= callbackId.equals(o.optString("callbackId")) && !o.has("event");
            }
            ShadowActivity.IntentForResult next = shadowOf(controller.get()).getNextStartedActivityForResult();
            if (next != null) {
                started = next;
                startedBy = callbackId;
            }
            if (replied || next != null || System.currentTimeMillis() > deadline) {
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

    /** Hands the running MainActivity a new intent, as Android does for a singleTask activity. */
    public void newIntent(Intent intent) {
        controller.newIntent(intent);
    }

    public void close() {
        controller.pause().stop().destroy();
    }
}
