/*
 * Limits how many coroutine requests run at once with a suspending semaphore of at least one
 * permit. It also keeps a shared timestamp of the last run that callers read and write themselves.
 * One shared default instance allows two in parallel.
 */
package app.auth;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RequestThrottle
{
    public static final Companion Companion = new Companion(null);

    /**
     * Mask bit 1 marks maxParallel as omitted, which gives 2 permits.
     */
    private static final RequestThrottle DEFAULT = new RequestThrottle(0, 1, null);

    private final kotlinx.coroutines.sync.Semaphore gate;
    /**
     * volatile makes each write visible to other threads, but a read followed by a set is not one
     * atomic step.
     */
    private volatile long lastRunAt;

    public RequestThrottle(int maxParallel)
    {
        // Zero or negative values are raised to 1, since the semaphore needs at least one permit.
        // The second argument starts it with none acquired.
        this.gate = kotlinx.coroutines.sync.SemaphoreKt.Semaphore(Math.max(1, maxParallel), 0);
    }

    public RequestThrottle(int maxParallel, int mask, DefaultConstructorMarker marker)
    {
        this((mask & 1) != 0 ? 2 : maxParallel);
    }

    public final kotlinx.coroutines.sync.Semaphore getGate()                      { return gate; }

    public final long getLastRunAt()                    { return lastRunAt; }
    public final void setLastRunAt(long n)              { this.lastRunAt = n; }

    public static final class Companion
    {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) { this(); }

        public final RequestThrottle getDefault() { return RequestThrottle.getDefault(); }
    }

    public static final RequestThrottle getDefault()    { return DEFAULT; }
}
