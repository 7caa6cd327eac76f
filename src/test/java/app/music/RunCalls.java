package app.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import app.documents.FolderTreeProvider;
import app.scan.SafHelper;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;

/**
 * The start command: MainActivity under Robolectric, fed the JSON lines of the file named by
 * -Dcalls=..., each posted to the bridge as the web layer does (or, by its kind, answering the last
 * activity started for a result, granting or refusing the audio-read permission, or sharing audio
 * with the app). Prints every
 * reply and event as one JSON line. Run only on request: mvn -q test -Dtest=RunCalls -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ServedContentResolver.class, TaggedPictureRetriever.class,
    TaggedAudioExtractor.class})
public class RunCalls {
    private static final String MUSIC_APP = "com.apple.android.music";
    /** The data of every reply so far, latest last: where "${name}" options are looked up. */
    private final List<JSONObject> replies = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("prefs") != null) {
            writePrefs(app, new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("prefs"))))));
        }
        if (System.getProperty("tree") != null) {
            File dir = new File(System.getProperty("tree")).getAbsoluteFile();
            // Served under Android's own storage provider, as a device's picker hands a folder back.
            String storage = "com.android.externalstorage.documents";
            ContentProviderController.of(new FolderTreeProvider(dir.getParentFile())).create(storage);
            replies.add(new JSONObject().put("tree", FolderTreeProvider.treeUri(storage, dir).toString()));
        }
        // The music service's app, as a stand-in whose sign-in answers without a user token (below).
        PackageInfo musicApp = new PackageInfo();
        musicApp.packageName = MUSIC_APP;
        musicApp.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(musicApp);

        long timeout = Long.getLong("timeout", 20_000);
        BridgeHost host = new BridgeHost();
        // Read a line at a time, so that a named pipe can pace the run; meanwhile the main looper runs,
        // as on a device, so work handed to it (WorkManager's) goes on between two lines.
        BufferedReader calls = Files.newBufferedReader(Paths.get(System.getProperty("calls", "examples/calls.jsonl")));
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = calls.readLine()) != null; ) lines.add(Optional.of(l));
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Optional<String> next;
            while ((next = lines.poll(10, TimeUnit.MILLISECONDS)) == null) shadowOf(Looper.getMainLooper()).idle();
            if (next.isEmpty()) break;
            String line = next.get();
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = (JSONObject) fill(new JSONObject(line));
            List<JSONObject> out;
            if (call.has("grant")) {
                String permission = SafHelper.INSTANCE.readPermissionName();
                if (call.getBoolean("grant")) shadowOf(app).grantPermissions(permission);
                else shadowOf(app).denyPermissions(permission);
                continue;
            } else if (call.has("share")) {
                // Another app shares audio with the running MainActivity: SEND for one URI, SEND_MULTIPLE for more.
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < call.getJSONArray("share").length(); i++) uris.add(Uri.parse(call.getJSONArray("share").getString(i)));
                Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("audio/*");
                if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                else share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                host.newIntent(share);
                continue;
            } else if (call.has("activityResult")) {
                JSONObject result = call.getJSONObject("activityResult");
                Intent data = result.has("data") ? new Intent().setData(Uri.parse(result.getString("data"))) : null;
                out = host.answer(result.optInt("resultCode", Activity.RESULT_OK), data, timeout);
            } else {
                out = host.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"), timeout);
            }
            // The music app's sign-in answers at once, with no user token.
            while (host.started() != null && MUSIC_APP.equals(host.started().getPackage())) {
                out.addAll(host.answer(Activity.RESULT_OK, new Intent(), timeout));
            }
            for (JSONObject o : out) {
                System.out.println(o);
                if (o.optJSONObject("data") != null) replies.add(o.getJSONObject("data"));
            }
        }
        calls.close();
        host.close();
    }

    /** {"<preferences name>": {"<key>": value}}: strings, booleans and numbers as the JSON gives them. */
    private static void writePrefs(Application app, JSONObject all) throws Exception {
        for (Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject values = all.getJSONObject(name);
            SharedPreferences.Editor edit = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = values.get(key);
                if (v instanceof Boolean) edit.putBoolean(key, (Boolean) v);
                else if (v instanceof Integer) edit.putInt(key, (Integer) v);
                else if (v instanceof Long) edit.putLong(key, (Long) v);
                else if (v instanceof Number) edit.putFloat(key, ((Number) v).floatValue());
                else edit.putString(key, v.toString());
            }
            edit.commit();
        }
    }

    /** Replaces each string "${a.b}" in v, nested too, with a.b of the latest reply that had it. */
    private Object fill(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) o.put(names.getString(i), fill(o.get(names.getString(i))));
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, fill(a.get(i)));
        } else if (v instanceof String && ((String) v).startsWith("${") && ((String) v).endsWith("}")) {
            String[] path = ((String) v).substring(2, ((String) v).length() - 1).split("\\.");
            for (int r = replies.size() - 1; r >= 0; r--) {
                Object found = replies.get(r);
                for (int i = 0; found != null && i < path.length; i++) {
                    found = found instanceof JSONObject ? ((JSONObject) found).opt(path[i])
                            : found instanceof JSONArray && path[i].matches("\\d+") ? ((JSONArray) found).opt(Integer.parseInt(path[i])) : null;
                }
                if (found != null) return found;
            }
        }
        return v;
    }
}
