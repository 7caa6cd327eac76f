/*
 * Drives SleepTimer with four fakes: a clock that reads the field now, a scheduler that only
 * records its deadline, a fire callback that counts calls, and a listener that logs each change
 * reason. Together they let every step be checked without real time passing.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private long now = 1_000;
    private long scheduledFor;
    private final List<String> changes = new ArrayList<>();
    private int fired;

    private SleepTimer timer() {
        SleepTimer.Scheduler scheduler = new SleepTimer.Scheduler() {
            // Stores the deadline and clears it on cancel, so scheduledFor shows what the timer
            // last asked for.
            @Override public void schedule(long deadlineMs, Function0 onFire) { scheduledFor = deadlineMs; }
            @Override public void cancel() { scheduledFor = 0; }
        };
        return new SleepTimer(() -> now, scheduler, () -> { fired++; return Unit.INSTANCE; },
                (state, reason) -> { changes.add((String) reason); return Unit.INSTANCE; });
    }

    @Test
    public void firesOnlyAtTheDeadlineAndReschedulesAnEarlyWakeUp() throws Exception {
        SleepTimer timer = timer();
        timer.start(1.5);
        // start takes minutes: 1.5 is 90,000 ms, added to the current time of 1,000.
        assertEquals(91_000, scheduledFor);
        assertEquals(90_000, timer.getRemainingMs());

        now = 50_000;
        // Cleared so the check below shows that the early fire scheduled again.
        scheduledFor = 0;
        // A wake-up at 50,000 is 41,000 ms early, so the timer reschedules for 91,000 instead of
        // firing.
        timer.fire();
        assertEquals(0, fired);
        assertEquals(91_000, scheduledFor);

        now = 91_000;
        timer.fire();
        assertEquals(1, fired);
        assertFalse(timer.isActive());
        assertEquals(List.of("set", "fired"), changes);
        assertEquals("fired", StatusJsonWriter.toJson(timer.getState(), "fired").getString("reason"));
    }

    @Test
    public void aZeroOrNonFiniteStartCancelsARunningTimer() {
        SleepTimer timer = timer();
        timer.start(10);
        // NaN stops the running 10-minute timer instead of being ignored, and the change is
        // reported as cancel.
        timer.start(Double.NaN);
        assertFalse(timer.isActive());
        assertEquals(0, scheduledFor);
        assertEquals(List.of("set", "cancel"), changes);
    }
}
