/*
 * Turns a Media3 PlaybackException into a small value object by walking its cause chain, pulling
 * out an HTTP status and three network exception kinds, and choosing one category by a fixed
 * precedence. The category then decides retryable, and toJson serializes the fields for the
 * caller. equals, hashCode and toString all cover the same four fields, so failures with equal
 * fields compare and hash equal.
 */
package com.lanrelor.exoplayerradio;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structured classification of a player error: a normalized category, whether
 * a retry may help, the player's error code and the HTTP status, if any.
 */
public final class RemoteFailure {

    public static final Companion Companion = new Companion();

    private final String category;
    private final boolean retryable;
    private final int errorCode;
    private final Integer httpStatus;

    public RemoteFailure(String category, boolean retryable, int errorCode, Integer httpStatus) {
        this.category = category;
        this.retryable = retryable;
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public final String getCategory() {
        return this.category;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject()
            .put("category", this.category)
            .put("retryable", this.retryable)
            .put("errorCode", this.errorCode);

        // httpStatus is written only when known, so consumers find the key absent rather than
        // null.
        Number number = this.httpStatus;
        if (number != null) {
            put.put("httpStatus", number.intValue());
        }
        return put;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoteFailure)) return false;

        RemoteFailure other = (RemoteFailure) o;
        if (!Objects.equals(this.category, other.category)) return false;
        if (this.retryable != other.retryable) return false;
        if (this.errorCode != other.errorCode) return false;
        if (!Objects.equals(this.httpStatus, other.httpStatus)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31 multiplier; category is dereferenced, so it must be non-null, which
        // fromPlaybackException ensures by always assigning a literal.
        int result = this.category.hashCode();
        int result2 = ((Boolean) this.retryable).hashCode();

        int i = ((result * 31) + result2) * 31;
        int result3 = ((Integer) this.errorCode).hashCode();

        int i2 = (i + result3) * 31;
        Integer num = this.httpStatus;
        return i2 + (num == null ? 0 : ((Integer) num).hashCode());
    }

    @Override
    public String toString() {
        return "RemoteFailure(category=" + this.category + ", retryable=" + this.retryable
            + ", code=" + this.errorCode + ", httpStatus=" + this.httpStatus + ")";
    }

    public static final class Companion {

        private Companion() {
        }

        public final RemoteFailure fromPlaybackException(PlaybackException error) {
            // The error followed by its causes, at most 12 throwables.
            List<Throwable> causes = new ArrayList<>();
            // Walks outermost first and stops after 12 entries, which bounds the walk even for a
            // very long or looping cause chain.
            for (Throwable t = error; t != null && causes.size() < 12; t = t.getCause()) {
                causes.add(t);
            }

            List th = new ArrayList();
            for (Object obj : causes) {
                if (obj instanceof HttpDataSource.InvalidResponseCodeException) {
                    th.add(obj);
                }
            }
            // The outermost InvalidResponseCodeException supplies the status; with none,
            // httpStatus stays null and only error codes and exception kinds decide.
            HttpDataSource.InvalidResponseCodeException invalidResponseCodeException =
                th.isEmpty() ? null : (HttpDataSource.InvalidResponseCodeException) th.get(0);
            Integer httpStatus = invalidResponseCodeException != null ? Integer.valueOf(invalidResponseCodeException.responseCode) : null;

            boolean timedOut = false;
            for (Throwable t : causes) {
                if (t instanceof SocketTimeoutException) {
                    timedOut = true;
                    break;
                }
            }
            boolean tlsFailed = false;
            for (Throwable t : causes) {
                if (t instanceof SSLException) {
                    tlsFailed = true;
                    break;
                }
            }
            boolean hostUnknown = false;
            for (Throwable t : causes) {
                if (t instanceof UnknownHostException) {
                    hostUnknown = true;
                    break;
                }
            }

            // The first match wins, and specific statuses come first: 401 and 403 give auth, 404
            // and 410 missing, 429 busy, 408, 504 or error code 2002 timeout.
            String category;
            if ((httpStatus != null && httpStatus.intValue() == 401) || (httpStatus != null && httpStatus.intValue() == 403)) {
                category = "auth";
            } else if ((httpStatus != null && httpStatus.intValue() == 404) || (httpStatus != null && httpStatus.intValue() == 410)) {
                category = "missing";
            } else if (httpStatus != null && httpStatus.intValue() == 429) {
                category = "busy";
            } else if ((httpStatus != null && httpStatus.intValue() == 408) || (httpStatus != null && httpStatus.intValue() == 504) || error.errorCode == 2002) {
                category = "timeout";
            } else if (timedOut) {
                category = "timeout";
            } else if (httpStatus != null && httpStatus.intValue() >= 500) {
                category = "server";
            } else if (tlsFailed) {
                category = "tls";
            } else {
                // Without a decisive status or TLS error the player's error code decides; an
                // unlisted status such as 400 ends as "http" unless a code or unknown host matched
                // first, and with no status at all code 2000 counts as "network".
                int i = error.errorCode;
                if (i == 2007) {
                    category = "cleartext";
                } else if ((3001 <= i && i < 3005) || ((4001 <= i && i < 4006) || i == 2003)) {
                    category = "format";
                } else if (i == 2001) {
                    category = "network";
                } else if (hostUnknown) {
                    category = "network";
                } else if (httpStatus != null) {
                    category = "http";
                } else {
                    category = error.errorCode == 2000 ? "network" : "unknown";
                }
            }

            // Only network, timeout, server and busy are retryable: a 404 yields missing with
            // retryable false, a 429 busy with retryable true.
            return new RemoteFailure(category, Arrays.asList(
                "network",
                "timeout",
                "server",
                "busy"
            ).contains(category), error.errorCode, httpStatus);
        }
    }
}
