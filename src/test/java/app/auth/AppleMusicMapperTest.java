/*
 * Checks how AppleMusicMapper.INSTANCE judges library-song JSON built from literal strings.
 * unplayableReason returns the first failing check among catalog id, play parameters and id range.
 * toSong carries that result into the mapped song as playable false plus an unplayableReason.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Why a library song cannot be played, checked in order: catalog id, play parameters, id range. */
@RunWith(RobolectricTestRunner.class)
public class AppleMusicMapperTest {
    private static JSONObject song(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void unplayableReasonsComeInOrder() throws Exception {
        AppleMusicMapper mapper = AppleMusicMapper.INSTANCE;
        // A playParams id with no catalogId gives no catalog id, and that check comes before play
        // parameters are looked at.
        assertEquals("no-catalog-id", mapper.unplayableReason(song("{\"id\":\"i.1\",\"attributes\":{\"playParams\":{\"id\":\"i.1\"}}}"), false));
        // A catalog id taken from the relationships array passes the first check, but with no
        // attributes.playParams the song is reported as not available.
        assertEquals("not-available", mapper.unplayableReason(song("{\"id\":\"i.2\",\"relationships\":{\"catalog\":{\"data\":[{\"id\":\"123\"}]}}}"), false));
        // 3000000000 is above 2147483647, the largest signed 32-bit int.
        JSONObject large = song("{\"id\":\"i.3\",\"attributes\":{\"playParams\":{\"catalogId\":\"3000000000\"}}}");
        assertEquals("catalog-id-too-large", mapper.unplayableReason(large, false));
        // With true as the second argument the same song gets the empty reason, meaning nothing is
        // reported against it.
        assertEquals("", mapper.unplayableReason(large, true));
    }

    @Test
    public void unplayableSongIsMappedAsNotPlayableWithItsReason() throws Exception {
        JSONObject mapped = AppleMusicMapper.INSTANCE.toSong(
                song("{\"id\":\"i.2\",\"attributes\":{\"name\":\"Song\"},\"relationships\":{\"catalog\":{\"data\":[{\"id\":\"123\"}]}}}"),
                "applemusic:us", false, false);
        assertFalse(mapped.getBoolean("playable"));
        assertEquals("not-available", mapped.getString("unplayableReason"));
        // The mapped id is remote:applemusic: followed by the source key passed in, then the
        // song's library id.
        assertEquals("remote:applemusic:applemusic:us:i.2", mapped.getString("id"));
    }
}
