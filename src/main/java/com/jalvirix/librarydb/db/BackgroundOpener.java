package com.jalvirix.librarydb.db;

/**
 * Runs [opener] once on a daemon background thread and lets callers block until it has finished.
 */
public final class BackgroundOpener<T> {
    private final String threadName;
    private final kotlin.jvm.functions.Function0 opener;
    private final java.util.concurrent.CountDownLatch openLatch = new java.util.concurrent.CountDownLatch(1);

    private volatile T result;
    private volatile Throwable failure;

    public BackgroundOpener(String threadName, kotlin.jvm.functions.Function0 opener) {
        this.threadName = threadName;
        this.opener = opener;
    }

    /** Starts [opener] on a daemon thread named [threadName]. */
    public final void startOpening() {
        final BackgroundOpener<T> tmp = this;
        Thread open = new Thread(() -> {
            try {
                T value = (T) tmp.opener.invoke();
                tmp.result = value;
            } catch (Throwable e) {
                tmp.failure = e;
            } finally {
                // This counts down on success and on failure alike, so awaitResult does not wait
                // out the whole timeout just because the opener threw.
                tmp.openLatch.countDown();
            }
        }, threadName);
        // Daemon, so an opener that is still running does not keep the JVM from exiting.
        open.setDaemon(true);
        open.start();
    }

    /**
     * Blocks the calling thread until the opener has finished (or [timeoutMs] elapses).
     * Re-throws the opener's own error, wrapped in an IOException, if it failed.
     */
    public final T awaitResult(long timeoutMs) {
        try{
            // A timeout of zero or less checks once and does not wait. An interrupt while waiting
            // is rethrown unwrapped.
            boolean finished = openLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!finished) {
                // For example, 1500 ms is reported as 1.5s.
                double timeoutSeconds = (double)timeoutMs / 1000.0;
                throw new java.io.IOException("library is still opening (waited " + timeoutSeconds + "s)");
            }
            Throwable err = this.failure;
            if (err != null) {
                String message = err.getMessage();
                throw new java.io.IOException("library failed to open: "
                        + (message == null ? err.getClass().getSimpleName() : message), err);
            }
            // If the opener returned null, the caller gets a NullPointerException instead of a
            // value.
            return java.util.Objects.requireNonNull(this.result);
        }catch (Throwable e){throw sneakyThrow(e);}
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
