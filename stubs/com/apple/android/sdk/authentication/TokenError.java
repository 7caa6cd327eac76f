/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.sdk.authentication;

public enum TokenError {
    NO_SUBSCRIPTION,
    SUBSCRIPTION_EXPIRED,
    TOKEN_FETCH_ERROR,
    USER_CANCELLED,
    UNKNOWN
}
