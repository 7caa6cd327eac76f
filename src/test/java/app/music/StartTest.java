/*
 * Starts MainActivity through BridgeHost and checks that a call to an unknown plugin still gets a
 * failed reply carrying the bridge's "unable to find plugin" message.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    @Test
    public void mainActivityComesUpAndAnswersAnUnknownPluginWithAnError() throws Exception {
        BridgeHost host = new BridgeHost();
        assertNotNull(host.bridge.getWebView());
        // call returns null when no reply arrives within its 20-second wait, which assertNotNull
        // then catches.
        JSONObject reply = host.call("NoSuchPlugin", "anything", new JSONObject());
        assertNotNull(reply);
        assertFalse(reply.getBoolean("success"));
        assertEquals("unable to find plugin : NoSuchPlugin", reply.getJSONObject("error").getString("message"));
        host.close();
    }
}
