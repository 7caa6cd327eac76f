/*
 * Pins how DetachedKeys turns a track id into a user key and an origin kind, and back. A remote id
 * with a server name gives an "r:" key and "server:" plus the lowercased name. With an empty
 * server name, the whole id falls back to a "t:" file key.
 */
package app.library.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachedKeysTest {
    @Test
    public void remoteIdsDetachToServerKeysAndOthersToFileKeys() {
        DetachedKeys.Detached remote = DetachedKeys.INSTANCE.resolve("remote:Plex:lib:42");
        assertEquals("r:lib:42", remote.getUserKey());
        assertEquals("server:plex", remote.getOriginKind());
        DetachedKeys.Detached file = DetachedKeys.INSTANCE.resolve("remote::lib:42");
        assertEquals("t:remote::lib:42", file.getUserKey());
        assertEquals("file", file.getOriginKind());
    }

    @Test
    public void originIdNeedsAServerPrefixForRemoteKeys() {
        assertEquals("remote:plex:lib:42", DetachedKeys.INSTANCE.originIdOf("r:lib:42", "server:plex"));
        // Without the "server:" prefix a remote id cannot be rebuilt, so the result is null.
        assertNull(DetachedKeys.INSTANCE.originIdOf("r:lib:42", "plex"));
        assertEquals("song.mp3", DetachedKeys.INSTANCE.originIdOf("t:song.mp3", null));
    }
}
