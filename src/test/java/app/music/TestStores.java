package app.music;

import android.database.Cursor;

import com.jalvirix.librarydb.db.Integrity;
import com.jalvirix.librarydb.db.LibraryStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Library stores for tests: opened as the plugin opens them, off the main thread, which Room refuses. */
public final class TestStores {
    private TestStores() {
    }

    public interface Body {
        void run() throws Exception;
    }

    public interface StoreBody {
        void run(LibraryStore store, File dir) throws Exception;
    }

    /** Opens the store in dir with the plugin's integrity policy and check. */
    public static LibraryStore open(File dir) {
        return LibraryStore.Companion.openAt(RuntimeEnvironment.getApplication(), dir, false, new Integrity.Policy(),
                Integrity::check, System::currentTimeMillis);
    }

    /** Runs the body on a thread of its own and throws here what it threw there. */
    public static void offMainThread(Body body) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** Runs the body off the main thread over a fresh store in a temporary folder, closed after it. */
    public static void withStore(StoreBody body) throws Exception {
        offMainThread(() -> {
            File dir = Files.createTempDirectory("store").toFile();
            LibraryStore store = open(dir);
            try {
                body.run(store, dir);
            } finally {
                store.getDatabase().close();
            }
        });
    }

    /** The rows of a query, each as its columns joined by "|". */
    public static List<String> rows(LibraryStore store, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase().query(sql)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }
}
