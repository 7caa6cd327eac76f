/*
 * Implements SleepTimer.Scheduler by arming two paths for the same deadline: a delayed Runnable on
 * the main Handler, and an RTC_WAKEUP alarm whose broadcast reaches a receiver registered at
 * runtime, which posts back to that Handler. Both paths run whatever task is stored in pendingTask
 * when they fire. pendingTask is not cleared after it runs, so the task can run once per path
 * unless cancel is called in between. schedule replaces any earlier task and deadline, cancel
 * clears both paths, and release also unregisters the receiver, so it belongs last.
 */
package com.lanrelor.exoplayerradio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SleepTimerController implements SleepTimer.Scheduler {
    @NotNull
    private final Context context;
    @NotNull
    private final Handler mainHandler;
    /**
     * Kept as one instance so removeCallbacks in schedule and cancel can find and remove the
     * earlier post.
     */
    @NotNull
    private final Runnable timeoutRunnable;
    /**
     * Created on first use and then reused, so the alarm set in schedule and the one removed in
     * cancel refer to the same PendingIntent.
     */
    @NotNull
    private final Lazy firePendingIntentLazy;
    @Nullable
    private BroadcastReceiver timerReceiver;
    /**
     * The task both paths will run; null after cancel, which turns any late firing into a no-op.
     */
    @Nullable
    private Function0 pendingTask;

    @NotNull
    private static final String ACTION_FIRE = "com.lanrelor.exoplayerradio.SLEEP_TIMER_FIRE";

    @NotNull
    public static final Companion Companion = new Companion(null);

    public SleepTimerController(@NotNull Context context, @NotNull Handler main) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(main, "main");
        this.context = context;
        this.mainHandler = main;
        this.timeoutRunnable = () -> runPendingTask(this);
        this.firePendingIntentLazy = LazyKt.lazy(() -> createFirePendingIntent(this));
    }

    /**
     * Reads the field when the delay expires, so the most recent schedule's task runs, and nothing
     * happens after cancel.
     */
    private static final void runPendingTask(SleepTimerController controller) {
        Function0 task = controller.pendingTask;
        if (task != null) {
            task.invoke();
        }
    }

    private final PendingIntent getFirePendingIntent() {
        return (PendingIntent) this.firePendingIntentLazy.getValue();
    }

    private static final PendingIntent createFirePendingIntent(SleepTimerController controller) {
        // The explicit package restricts delivery of the broadcast to this app.
        Intent intent = new Intent("com.lanrelor.exoplayerradio.SLEEP_TIMER_FIRE").setPackage(controller.context.getPackageName());
        Intrinsics.checkNotNullExpressionValue(intent, "setPackage(...)");
        // 201326592 = FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        PendingIntent it = PendingIntent.getBroadcast(controller.context, 335593, intent, 201326592);
        return it;
    }

    private final void registerReceiver() {
        // Registers only once; later schedule calls reuse the existing receiver.
        if (this.timerReceiver != null) return;
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A null intent or any other action is ignored.
                if (!Intrinsics.areEqual(i != null ? i.getAction() : null, SleepTimerController.ACTION_FIRE)) return;
                SleepTimerController controller = SleepTimerController.this;
                // Posts to the main handler so the alarm path runs the task on the same thread as
                // the delay path.
                controller.mainHandler.post(() -> firePendingTask(controller));
            }

            private void firePendingTask(SleepTimerController controller) {
                Function0 task = controller.pendingTask;
                if (task != null) {
                    task.invoke();
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(ACTION_FIRE);
            if (Build.VERSION.SDK_INT >= 33) {
                // 4 = Context.RECEIVER_NOT_EXPORTED
                this.context.registerReceiver(br, filter, 4);
            } else {
                this.context.registerReceiver(br, filter);
            }
            // Stored only after registration succeeds, so a failed attempt is retried on the next
            // schedule.
            this.timerReceiver = br;
        } catch (Throwable t) {
            Log.w("SleepTimer", "sleep receiver not registered (handler still armed)", t);
        }
    }

    @Override
    public void schedule(long atTimeMs, @NotNull Function0 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        this.pendingTask = task;
        this.mainHandler.removeCallbacks(this.timeoutRunnable);
        // Negative delays are clamped to zero, so a deadline already in the past runs on the next
        // main-loop pass; for example, atTimeMs = now + 90000 gives a 90000 ms delay.
        long d = RangesKt.coerceAtLeast(atTimeMs - System.currentTimeMillis(), 0L);
        this.mainHandler.postDelayed(this.timeoutRunnable, d);
        registerReceiver();
        try {
            Object service = this.context.getSystemService("alarm");
            AlarmManager alarm = service instanceof AlarmManager ? (AlarmManager) service : null;
            if (alarm != null) {
                // 0 = AlarmManager.RTC_WAKEUP
                alarm.setAndAllowWhileIdle(0, atTimeMs, getFirePendingIntent());
            }
        } catch (Throwable t) {
            Log.w("SleepTimer", "sleep alarm not set (handler still armed)", t);
        }
    }

    @Override
    public void cancel() {
        // The task is cleared first so that any broadcast or post already queued finds null and
        // does nothing.
        this.pendingTask = null;
        this.mainHandler.removeCallbacks(this.timeoutRunnable);
        try {
            Object service = this.context.getSystemService("alarm");
            AlarmManager alarm = service instanceof AlarmManager ? (AlarmManager) service : null;
            if (alarm != null) {
                alarm.cancel(getFirePendingIntent());
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Cancels both paths before unregistering; the receiver field is reset even if unregistering
     * throws, so a later schedule registers again.
     */
    public final void release() {
        cancel();
        BroadcastReceiver r = this.timerReceiver;
        if (r != null) {
            try {
                this.context.unregisterReceiver(r);
            } catch (Throwable th) {
            }
        }
        this.timerReceiver = null;
    }


    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
