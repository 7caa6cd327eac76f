package app.music;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: MainActivity under Robolectric, fed the JSON lines of the file named by
 * -Dcalls=..., each posted to the bridge as the web layer does. Prints every reply and event as one
 * JSON line. Run only on request: mvn -q test -Dtest=RunCalls -Dcalls=examples/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RunCalls {
    @Test
    public void run() throws Exception {
        BridgeHost host = new BridgeHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            for (JSONObject out : host.post(call.getString("pluginId"), call.getString("methodName"),
                    call.optJSONObject("options"), Long.getLong("timeout", 20_000))) {
                System.out.println(out);
            }
        }
        host.close();
    }
}
