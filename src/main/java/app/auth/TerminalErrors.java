/*
 * Holds a fixed, read-only set of two error code strings that callers can test membership against.
 */
package app.auth;

import kotlin.collections.SetsKt;

import java.util.Set;

public final class TerminalErrors
{
    public static final TerminalErrors INSTANCE = new TerminalErrors();
    private TerminalErrors() {}

    private static final Set FATAL_CODES = SetsKt.setOf("version_expired", "integrity_failed");

    public final Set getFatalCodes()
    {
        return FATAL_CODES;
    }
}
