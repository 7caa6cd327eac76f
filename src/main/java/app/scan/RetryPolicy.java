package app.scan;

import kotlin.ranges.RangesKt;

import com.jalvirix.librarydb.db.ScanBlacklistEntity;

import kotlin.text.StringsKt;

/**
 * retry policy for blacklisted scan entries. backoff starts at 30 minutes,
 * doubles with every attempt and is capped at 24 hours; retryable reasons are
 * "retry" and "retry:N", and an entry becomes "gave_up" after MAX_ATTEMPTS.
 */
public final class RetryPolicy {

    public static final String R_RETRY = "retry";
    public static final String R_GAVE = "gave_up";

    /**
     * 30 minutes is 1,800,000 ms and 24 hours is 86,400,000 ms. A shift of k multiplies the first
     * backoff by 2^k: a shift of 2 gives 120 minutes, and a shift of 6 would give 32 hours, so the
     * cap applies.
     */
    public static final long BACKOFF_FIRST_MS = 30L * 60 * 1000;
    public static final long BACKOFF_CAP_MS = 24L * 60 * 60 * 1000;
    /** attempts before giving up. */
    public static final int MAX_ATTEMPTS = 5;
    public static final RetryPolicy INSTANCE = new RetryPolicy();
    /**
     * Stored retry reasons have the form "retry:N", for example "retry:3".
     */
    private static final String RPREF = R_RETRY + ":";

    private RetryPolicy() {
    }

    /**
     * number of attempts designated by the retry reason; plain retry = 1. non-
     * retry reason = 0.
     *
     * @param reason raw reason string; may be null
     * @return the integer count; 0 for non-retry reasons.
     */
    public int parseRetryCount(String reason) {
        if (kotlin.jvm.internal.Intrinsics.areEqual(reason, R_RETRY)) return 1;
        if (reason != null && StringsKt.startsWith(reason, RPREF, false)) {
            String sfx = reason.substring(RPREF.length());
            // A suffix that yields no number counts as one attempt.
            Integer n = StringsKt.toIntOrNull(sfx);
            return n != null ? RangesKt.coerceAtLeast(n.intValue(), 1) : 1;
        }
        return 0;
    }

    public long backoffMillis(int n) {
        // A zero or negative count means no wait at all.
        if (n <= 0) return 0L;
        long d = BACKOFF_FIRST_MS << RangesKt.coerceAtMost(n - 1, 20);
        return RangesKt.coerceAtMost(d, BACKOFF_CAP_MS);
    }

    /**
     * retry decision: non-retry reasons and entries stamped in the future always
     * pass; otherwise the backoff for the attempt count must have elapsed.
     */
    public boolean shouldRetry(ScanBlacklistEntity b, long now) {
        // Non-retry reasons include "gave_up", so isRetryReason is false for it. An entry stamped
        // in the future also passes, so a clock set back cannot hold it for the gap.
        return !isRetryReason(b.getReason()) || now < b.getAt() || now - b.getAt() >= backoffMillis(parseRetryCount(b.getReason()));
    }

    public boolean isRetryReason(String reason) {
        return kotlin.jvm.internal.Intrinsics.areEqual(reason, R_RETRY) || reason != null && StringsKt.startsWith(reason, RPREF, false);
    }

    /**
     * reason for the next hit. gave_up itself is sticky.
     */
    public String nextReason(String reason) {
        // This check has to come first. parseRetryCount("gave_up") is 0, so without it the next
        // reason would fall back to "retry".
        if (kotlin.jvm.internal.Intrinsics.areEqual(reason, R_GAVE)) {
            return R_GAVE;
        }
        // A null or non-retry reason has count 0, so it becomes "retry".
        return reasonForAttempt(parseRetryCount(reason) + 1);
    }

    /**
     * retryable reason by attempt count. >= MAX_ATTEMPTS = gave_up.
     */
    public String reasonForAttempt(int n) {
        // This check runs first, so any count at or above MAX_ATTEMPTS gives "gave_up". For
        // example, 5 gives "gave_up", 2 gives "retry:2", and 0 or 1 give plain "retry".
        if (n >= MAX_ATTEMPTS) return R_GAVE;
        if (n <= 1) return R_RETRY;
        return RPREF + n;
    }
}
