/*
 * Saves and restores queue state as two AtomicFiles, one for items and one for properties, in the
 * directory the reporting config supplies. Each file starts with an int format version of 1, and
 * the StorageCallback writes and reads the rest. restore reads items before properties and then
 * calls onRestoreCompleted. An IOException or ClassNotFoundException from either read goes to
 * onStorageError instead, and completion is not reported. Saving does nothing when the directory
 * is null or not writable.
 */
package com.apple.android.music.playback.queue;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

final class PlaybackQueueStorage {
    private static final String ITEMS_FILE_NAME = "queue_items";
    private static final String PROPERTIES_FILE_NAME = "queue_properties";
    private final StorageCallback callback;
    private final com.apple.android.music.playback.config.ReportingConfig context;

    PlaybackQueueStorage(com.apple.android.music.playback.config.ReportingConfig context, StorageCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * A version other than 1 is reported through onStorageError without throwing, so restore still
     * reads the properties and reports completion.
     */
    private void readItems(File directory) throws IOException, ClassNotFoundException {
        ObjectInputStream in = null;
        AtomicFile file = new AtomicFile(new File(directory, ITEMS_FILE_NAME));
        FileInputStream raw = null;
        try {
            raw = file.openRead();
            in = new ObjectInputStream(raw);
            // Each file starts with its format version
            if (in.readInt() == 1) {
                this.callback.readItems(in);
            } else {
                this.callback.onStorageError(new IllegalStateException());
            }
        } finally {
            // Closing the ObjectInputStream also closes raw. raw is closed directly only when the
            // ObjectInputStream constructor failed, such as on a truncated header.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            } else if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private void readProperties(File directory) throws IOException {
        ObjectInputStream in = null;
        AtomicFile file = new AtomicFile(new File(directory, PROPERTIES_FILE_NAME));
        FileInputStream raw = null;
        try {
            raw = file.openRead();
            in = new ObjectInputStream(raw);
            if (in.readInt() == 1) {
                this.callback.readProperties(in);
            } else {
                this.callback.onStorageError(new IllegalStateException());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            } else if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * A missing file makes openRead throw FileNotFoundException, which ends in onStorageError.
     */
    void restore() {
        File restoreDirectory = this.context.getStorageDirectory();
        if (restoreDirectory == null || !restoreDirectory.canRead()) {
            // The exception is not passed on; restoring still completes
            new FileNotFoundException("Invalid directory for playback queue storage");
            this.callback.onRestoreCompleted();
            return;
        }
        try {
            readItems(restoreDirectory);
            readProperties(restoreDirectory);
            this.callback.onRestoreCompleted();
        } catch (ClassNotFoundException e) {
            this.callback.onStorageError(e);
        } catch (IOException e2) {
            this.callback.onStorageError(e2);
        }
    }

    /**
     * finishWrite commits the new file in one step. On an IOException, failWrite discards the
     * partial write, so the previous file stays in place.
     */
    void saveProperties() {
        File saveDirectory = this.context.getStorageDirectory();
        if (saveDirectory != null && saveDirectory.canWrite()) {
            AtomicFile file = new AtomicFile(new File(saveDirectory, PROPERTIES_FILE_NAME));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                ObjectOutputStream out = new ObjectOutputStream(stream);
                out.writeInt(1);
                this.callback.writeProperties(out);
                out.flush();
                file.finishWrite(stream);
            } catch (IOException ex) {
                file.failWrite(stream);
            }
        }
    }

    /**
     * Uses the same format as saveProperties, with the body written by writeItems.
     */
    void saveItems() {
        File saveDirectory = this.context.getStorageDirectory();
        if (saveDirectory != null && saveDirectory.canWrite()) {
            AtomicFile file = new AtomicFile(new File(saveDirectory, ITEMS_FILE_NAME));
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                ObjectOutputStream out = new ObjectOutputStream(stream);
                out.writeInt(1);
                this.callback.writeItems(out);
                out.flush();
                file.finishWrite(stream);
            } catch (IOException ex) {
                file.failWrite(stream);
            }
        }
    }
}
