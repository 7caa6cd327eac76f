/*
 * Supplies two executors and a coroutine dispatcher. Main-thread work is posted through a Handler
 * bound to the main Looper. Background work goes through a serial wrapper around the executor
 * passed in. The dispatcher is built on that same wrapper, so coroutine work and direct background
 * tasks share one serial queue.
 */
package app.executors;

import android.os.Handler;
import android.os.Looper;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import androidx.work.impl.utils.SerialExecutorImpl;

import java.util.concurrent.Executor;

public class AppExecutorsImpl implements AppExecutors{
    private final SerialExecutorImpl backgroundExecutor;
    private final CoroutineDispatcher scope;
    final Handler mainHandler;
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    public AppExecutorsImpl(Executor backgroundExecutor) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.backgroundExecutor =new SerialExecutorImpl (backgroundExecutor);
        // This must come after the wrapper is assigned, because it reads that field; swapping the
        // two lines would pass null.
        this.scope= ExecutorsKt.from(this.backgroundExecutor);
    }

    @Override
    public CoroutineDispatcher getScope() {
        return scope;
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public SerialExecutorImpl  getBackgroundExecutor() {
        return backgroundExecutor;
    }

}
