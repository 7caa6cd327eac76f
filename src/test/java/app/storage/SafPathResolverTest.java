/*
 * Robolectric tests of the SafPathResolver singleton's string helpers. pathToKey turns storage
 * paths into lowercased volume keys. documentIdOf pulls the decoded document id out of a document
 * URI. authorityOf pulls a lowercased authority out of a content URI, giving null when none can be
 * read.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafPathResolverTest {
    private final SafPathResolver r = SafPathResolver.instance;

    @Test
    public void storagePathsBecomeVolumeKeys() {
        // "/storage/emulated/0" maps to the volume "primary", and the rest of the path is
        // lowercased after "f:".
        assertEquals("f:primary:dcim", r.pathToKey("/storage/emulated/0/DCIM"));
        assertEquals("f:1a2b-3c4d:music", r.pathToKey("/storage/1A2B-3C4D/Music"));
        // A /storage folder that is neither emulated/0 nor the card's id shape, and a relative
        // path, give no key.
        assertNull(r.pathToKey("/storage/usbdisk/Music"));
        assertNull(r.pathToKey("relative/Music"));
    }

    @Test
    public void documentIdDropsQueryAndFragmentAndDecodes() {
        // The query and fragment are dropped before the last segment is decoded, so "%3A" and
        // "%2F" become ":" and "/".
        assertEquals("primary:Music/a.flac", r.documentIdOf(
                "content://com.android.externalstorage.documents/tree/primary%3AMusic/document/primary%3AMusic%2Fa.flac?x=1#y"));
        assertNull(r.documentIdOf("file:///storage/emulated/0/a.flac"));
    }

    @Test
    public void authorityIsLowercasedWithoutUserInfo() {
        // Surrounding spaces are trimmed and "me@" is removed before lowercasing; an empty
        // authority gives null.
        assertEquals("com.example.docs", r.authorityOf(" content://me@Com.Example.Docs/tree/x "));
        assertNull(r.authorityOf("content:///tree/x"));
    }
}
