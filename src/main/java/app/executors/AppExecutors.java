package app.executors;

import kotlinx.coroutines.CoroutineDispatcher;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;

import java.util.concurrent.Executor;

public interface AppExecutors {

    CoroutineDispatcher getScope();

    /**
     * Get the Executor on the MAIN thread.
     */
    Executor getMainExecutor();

    /**
     * Get the Executor on the background thread.
     */
    SerialExecutor getBackgroundExecutor();

    /**
     * Shorthand that always hands the command to the background executor, never the main one.
     */
    default void execute2(Runnable command){
        getBackgroundExecutor().execute(command);
    }

}
