/*
 * Declares an Executor that can also report being busy.
 */
package app.executors;

import java.util.concurrent.Executor;

public interface SerialExecutor extends Executor {

    boolean isBusy();
}
