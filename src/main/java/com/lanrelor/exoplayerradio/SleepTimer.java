/*
 * Runs a one-shot countdown against an injected millisecond clock. start turns minutes into an
 * absolute deadline and asks the Scheduler to call fire at that deadline. fire checks the clock
 * again and reschedules if it was called early; otherwise it clears the timer, runs onFire and
 * reports the change. Every stop goes through reset, and a deadline of 0 means inactive. onChange
 * receives a fresh State and one of the reasons "set", "cancel" or "fired".
 */
package com.lanrelor.exoplayerradio;

/**
 * Sleep timer driven by an injected clock and Scheduler.
 * <p>
 * Expiry runs `onFire`; every change of the timer is reported through
 * `onChange` with the new State and a reason.
 */
public final class SleepTimer {
    public static final SleepTimerCompanion companion = new SleepTimerCompanion();
    private final kotlin.jvm.functions.Function0 clock;
    private final Scheduler scheduler;
    private final kotlin.jvm.functions.Function0 onFire;
    private final kotlin.jvm.functions.Function2 onChange;
    /**
     * Absolute clock time in milliseconds; 0 means no timer is running, and isActive depends only
     * on this field.
     */
    private long deadlineMs;
    /**
     * Duration of the last accepted start; State shows it only while the timer is active.
     */
    private double minutes;

    public SleepTimer(
            kotlin.jvm.functions.Function0 clock,
            Scheduler scheduler,
            kotlin.jvm.functions.Function0 onFire,
            kotlin.jvm.functions.Function2 onChange
    ) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.onFire = onFire;
        this.onChange = onChange;
    }

    /**
     * Clears both fields, which makes isActive false, and cancels any pending scheduled call so it
     * cannot fire later.
     */
    private void reset() {
        deadlineMs = 0;
        minutes = 0.0;
        scheduler.cancel();
    }

    /**
     * Stops the timer, reporting the change through `onChange` when it was running.
     */
    public void cancel2() {
        // Read before reset, which clears it; cancelling an idle timer reports nothing.
        boolean wasActive = this.isActive();
        this.reset();
        if (wasActive) this.onChange.invoke(this.getState(), "cancel");
    }

    public void fire() {
        // Ignores calls that arrive after a cancel or an earlier fire.
        if (!this.isActive()) return;
        // If we woke early, reschedule for the real deadline instead of firing.
        if (((Number) this.clock.invoke()).longValue() < this.deadlineMs) {
            scheduler.schedule(
                    this.deadlineMs,
                    () -> {
                        fire();
                        return kotlin.Unit.INSTANCE;
                    }
            );
            return;
        }

        // Clears the timer before onFire runs, so onFire sees an inactive timer; the finally block
        // still reports "fired" if onFire throws.
        this.reset();
        try {
            onFire.invoke();
        } finally {
            onChange.invoke(this.getState(), "fired");
        }
    }

    public boolean isActive() {
        return deadlineMs > 0;
    }

    public long getRemainingMs() {
        // Clamps to 0 once the clock has passed the deadline but fire has not yet run; for
        // example, deadline 10000 and clock 10500 give 0.
        if (deadlineMs > 0)
            return kotlin.ranges.RangesKt.coerceAtLeast(deadlineMs - ((Number) clock.invoke()).longValue(), 0L);
        else
            return 0L;
    }

    public void start(double newMinutes) {
        // Zero, negatives, NaN (because !(NaN > 0) is true) and infinity all act as a cancel.
        if (!(newMinutes > 0) || Double.isInfinite(newMinutes)) {
            this.cancel2();
            return;
        }
        this.minutes = newMinutes;
        // For example, 1.5 minutes gives round(90000.0) = 90000 ms, so with the clock at 1000 the
        // deadline is 91000.
        this.deadlineMs = ((Number) clock.invoke()).longValue() + (Math.round(newMinutes * 60000.0));

        this.scheduler.schedule(
                this.deadlineMs,
                () -> {
                    fire();
                    return kotlin.Unit.INSTANCE;
                }
        );
        this.onChange.invoke(this.getState(), "set");
    }

    public State getState() {
        return new State(isActive(), deadlineMs, getRemainingMs(), isActive() ? minutes : 0.0);
    }

    /**
     * schedule receives an absolute deadline in the same clock's milliseconds, not a delay.
     */
    public interface Scheduler {
        void schedule(long deadlineMs, kotlin.jvm.functions.Function0 onFire);

        void cancel();
    }

    public static final class SleepTimerCompanion {
        private SleepTimerCompanion() {
        }

    }

    public static final class State {
        private final boolean active;
        private final long deadlineAt;
        private final long remainingMs;
        private final double minutes;

        public State(boolean active, long deadlineAt, long remainingMs, double minutes) {
            this.active = active;
            this.deadlineAt = deadlineAt;
            this.remainingMs = remainingMs;
            this.minutes = minutes;
        }

        public final boolean isActive() {
            return active;
        }

        public final long getDeadlineAt() {
            return deadlineAt;
        }

        public final double getMinutes() {
            return minutes;
        }

        public final long getRemainingMs() {
            return remainingMs;
        }

        public String toString() {
            return "State(active=" + active + ", deadlineAt=" + deadlineAt + ", remainingMs=" + remainingMs + ", minutes=" + minutes + ")";
        }

        public int hashCode() {
            return ((((Boolean.hashCode(active) * 31 + Long.hashCode(deadlineAt)) * 31 + Long.hashCode(remainingMs)) * 31) + Double.hashCode(minutes));
        }

        public boolean equals(final Object o) {
            if (this == o) return true;
            else if (!(o instanceof State)) return false;
            else if (this.active != ((State) o).active) return false;
            else if (this.deadlineAt != ((State) o).deadlineAt) return false;
            else if (this.remainingMs != ((State) o).remainingMs) return false;
            else return Double.compare(this.minutes, ((State) o).minutes) == 0;
        }
    }

}
