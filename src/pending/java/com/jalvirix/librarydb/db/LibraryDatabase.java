package com.jalvirix.librarydb.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import m3.Migration;

import v8.DefaultConstructorMarker;
import v8.Intrinsics;

public abstract class LibraryDatabase extends RoomDatabase {
    public static final int BUSY_TIMEOUT_MS = 10000;
    public static final Factory Companion = new Factory(null);

    public abstract AudiobookDao audiobookDao();

    public abstract AutoDao autoDao();

    public abstract BrowseDao browseDao();

    public abstract LibraryQuery fastReadDao();

    public abstract ScanDbBase historyDao();

    public abstract MetaDao metaDao();

    public abstract OfflineDao offlineDao();

    public abstract PlaylistDao playlistDao();

    public abstract ScanDao scanDao();

    public abstract SourceDao sourceDao();

    public abstract SyncDao syncDao();

    public abstract TrackDao trackDao();

    public abstract UserDataStore userDao();

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds the database at the given file with WAL journaling, the meta seed callback and all
         * schema migrations; destructive migration fallback is enabled only when requested.
         */
        public final LibraryDatabase open(Context context, File file, boolean destructiveResetIfNeeded) throws NoSuchMethodException, InvocationTargetException {
            Intrinsics.g(context, "context");
            Intrinsics.g(file, "file");
            RoomDatabase.Builder builder = Room.a(context, LibraryDatabase.class, file.getAbsolutePath()).g(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING).a(new MetaSeedCallback());
            builder.f(DatabaseTuning.INSTANCE.openHelperFactory());
            Migration[] migrations = Migrations.INSTANCE.getMigrations();
            // The builder gets its own copy, so the static migrations array is not handed on.
            builder.b(Arrays.copyOf(migrations, migrations.length));

            // Only callers that accept losing the stored library should pass true.
            if (destructiveResetIfNeeded) {
                builder.c();
            }

            return (LibraryDatabase)builder.d();
        }
    }
}
