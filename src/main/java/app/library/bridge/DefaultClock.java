/*
 * Supplies the wall clock as a Kotlin zero-argument function. The single INSTANCE returns
 * System.currentTimeMillis as a Long on each invoke, and LibraryBridge2 falls back to it when no
 * clock is chosen.
 */
package app.library.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Default clock: a reference to System.currentTimeMillis. */
public final class DefaultClock extends FunctionReferenceImpl implements Function0 {
    public static final DefaultClock INSTANCE = new DefaultClock();

    DefaultClock() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
