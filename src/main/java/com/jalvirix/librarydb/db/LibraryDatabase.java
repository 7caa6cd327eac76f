package com.jalvirix.librarydb.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.io.File;
import java.util.Arrays;

import androidx.room.migration.Migration;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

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

    /**
     * The store's open: never destructive, since the store sets a damaged file aside and restores
     * a backup itself. enableTracing is accepted for the store's signature and changes nothing here.
     */
    public static LibraryDatabase create(Context context, File file, boolean enableTracing) {
        return Companion.open(context, file, false);
    }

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
        public final LibraryDatabase open(Context context, File file, boolean destructiveResetIfNeeded) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(file, "file");
            RoomDatabase.Builder builder = Room.databaseBuilder(context, LibraryDatabase.class, file.getAbsolutePath()).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING).addCallback(new MetaSeedCallback());
            builder.openHelperFactory(DatabaseTuning.INSTANCE.openHelperFactory());
            Migration[] migrations = Migrations.INSTANCE.getMigrations();
            // The builder gets its own copy, so the static migrations array is not handed on.
            builder.addMigrations(Arrays.copyOf(migrations, migrations.length));

            // Only callers that accept losing the stored library should pass true.
            if (destructiveResetIfNeeded) {
                builder.fallbackToDestructiveMigration();
            }

            return (LibraryDatabase)builder.build();
        }
    }
}
