package com.jalvirix.applemusic;

import kotlin.jvm.internal.Intrinsics;

/** The result of an SDK sign-in: the user token, or a normalised error code. */
public abstract class AuthOutcome {
    private AuthOutcome() {
    }

    public static final class Success extends AuthOutcome {
        private final String value;

        public Success(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            this.value = value;
        }

        /** The music user token. */
        public final String getValue() {
            return value;
        }
    }

    public static final class Failure extends AuthOutcome {
        private final String code;

        public Failure(String code) {
            Intrinsics.checkNotNullParameter(code, "code");
            this.code = code;
        }

        public final String getCode() {
            return code;
        }
    }
}
