/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.queue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

interface StorageCallback {
    void readItems(ObjectInputStream in) throws IOException, ClassNotFoundException;

    void readProperties(ObjectInputStream in) throws IOException;

    void writeItems(ObjectOutputStream out) throws IOException;

    void writeProperties(ObjectOutputStream out) throws IOException;

    void onStorageError(Exception error);

    void onRestoreCompleted();
}
