/*
 * Robolectric tests of the RetryPolicy singleton: the sequence of reasons recorded for a file that
 * keeps failing, and when a blacklist entry carrying a retry reason may be tried again. Each
 * reason is fed back into nextReason, and shouldRetry is checked around the wait that the entry's
 * reason and timestamp imply.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvirix.librarydb.db.ScanBlacklistEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryPolicyTest {
    private final RetryPolicy policy = RetryPolicy.INSTANCE;

    @Test
    public void failingFileIsRetriedFourTimesThenGivenUpForGood() {
        String reason = null;
        StringBuilder seen = new StringBuilder();
        for (int hit = 0; hit < 6; hit++) {
            // Starts from null, a file that has not failed before, and feeds each result back in.
            reason = policy.nextReason(reason);
            seen.append(reason).append(' ');
        }
        // Six hits: retry, retry:2 through retry:4, then gave_up, which stays gave_up.
        assertEquals("retry retry:2 retry:3 retry:4 gave_up gave_up ", seen.toString());
    }

    @Test
    public void retryWaitsForTheDoubledBackoff() {
        long at = 1_000_000L;
        long minute = 60_000L;
        // Third attempt: 30 min doubled twice.
        ScanBlacklistEntity third = new ScanBlacklistEntity("f:primary:a.mp3", 1L, 1L, "retry:3", at);
        // retry:3 waits 30 × 2 × 2 = 120 minutes after the entry's timestamp: 119 minutes is too
        // early, 120 is enough.
        assertFalse(policy.shouldRetry(third, at + 119 * minute));
        assertTrue(policy.shouldRetry(third, at + 120 * minute));
        // A clock set back does not hold the entry.
        assertTrue(policy.shouldRetry(third, at - 1));
    }
}
