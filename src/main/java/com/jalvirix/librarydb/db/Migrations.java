/*
 * Holds Room Migration objects that raise a library database one schema version at a time, each
 * replaying a fixed list of SQL statements through execSQL. The statement lists live in static
 * fields filled during class initialization. Each migration reads its list through INSTANCE only
 * when migrate runs, by which time every field is set. getMigrations hands the steps to the
 * database builder, and Room picks them by start and end version, so a version-3 file goes through
 * 3 to 4, 4 to 5 and 5 to 6 in turn.
 */
package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.List;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Schema migrations from version 1 to 6, each running its list of SQL statements in order.
 */
public final class Migrations {
    /**
     * Initialized first among the static fields, so INSTANCE is already set when the migrate
     * bodies use it to reach the lists.
     */
    public static final Migrations INSTANCE = new Migrations();
    /**
     * Version 1 to 2 rebuilds the track, album and artist indexes as composite indexes and adds
     * two columns to remote_track_staging. It also creates remote_track_ready with its server_id
     * index and seeds the content_revision meta row.
     */
    private static final Migration migration1To2 = (Migration)(new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            // The list is fetched at migrate time, not captured when this object is built, because
            // indexRebuildSql is still unassigned while this initializer runs; the static block
            // sets it later.
            Iterator iterator = Migrations.INSTANCE.getIndexRebuildSql().iterator();

            // execSQL takes a single statement per call, so the list is issued entry by entry in
            // order. The first SQL error propagates out of migrate, and the remaining entries are
            // not run.
            while(iterator.hasNext()) {
                Object element = iterator.next();
                String sql = (String)element;
                db.execSQL(sql);
            }

        }
    });
    /**
     * Version 2 to 3 adds folder_path and folder_key to both track and remote_track_ready, then
     * indexes track on external_library_id, folder_key and media_kind, columns the track table
     * must already have.
     */
    private static final Migration migration2To3 = (Migration)(new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            Iterator iterator = Migrations.INSTANCE.getFolderPathSql().iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                String sql = (String)element;
                db.execSQL(sql);
            }

        }
    });
    /**
     * Version 3 to 4 creates the audiobook, audiobook_chapter and audiobook_bookmark tables with
     * their indexes. Every statement is guarded by IF NOT EXISTS, so replaying this step on a
     * schema that already has them changes nothing.
     */
    private static final Migration migration3To4 = (Migration)(new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            Iterator iterator = Migrations.INSTANCE.getAudiobookSql().iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                String sql = (String)element;
                db.execSQL(sql);
            }

        }
    });
    /**
     * Version 4 to 5 adds track-artist key and sort columns to track and remote_track_ready, adds
     * genre, genre_sort and last_added_at to album, and creates the indexes that use them. It also
     * indexes track_user.favorite.
     */
    private static final Migration migration4To5 = (Migration)(new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            Iterator iterator = Migrations.INSTANCE.getSortKeySql().iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                String sql = (String)element;
                db.execSQL(sql);
            }

        }
    });
    /**
     * Version 5 to 6 creates offline_track, a table holding only a text id as its primary key.
     */
    private static final Migration migration5To6 = (Migration)(new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            Iterator iterator = Migrations.INSTANCE.getOfflineTrackSql().iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                String sql = (String)element;
                db.execSQL(sql);
            }

        }
    });
    /**
     * Filled in the static block with the five steps; getMigrations returns this same array, not a
     * copy.
     */
    private static final Migration[] MIGRATIONS;
    /**
     * Assigned in the static block after the migration objects above are built. Its ALTER TABLE
     * ADD COLUMN entries have no existence guard and throw if the column already exists. The DROP
     * and CREATE entries with IF EXISTS or IF NOT EXISTS accept either state.
     */
    private static final List<String> indexRebuildSql;
    /**
     * Assigned in the static block. Its ALTER TABLE statements on remote_track_ready need the
     * table that indexRebuildSql creates, so the 1 to 2 step must have run first.
     */
    private static final List<String> folderPathSql;
    /**
     * Assigned in the static block. Chapters and bookmarks point to a book through a plain book_id
     * text column with no foreign-key clause, and each such column gets its own index for per-book
     * lookups.
     */
    private static final List<String> audiobookSql;
    /**
     * Initialized inline, so it is set during the field initializers, before the lists filled in
     * the static block. The last_added_at index orders that column DESC and the rest ASC. A query
     * sorting newest albums first, with ties broken by title, artist and key, can therefore read
     * rows in index order without a separate sort.
     */
    private static final List<String> sortKeySql = CollectionsKt.listOf(
            new String[]{"ALTER TABLE `track` ADD COLUMN `track_artist_key` TEXT", "ALTER TABLE `track` ADD COLUMN `track_artist_sort` TEXT", "ALTER TABLE `remote_track_ready` ADD COLUMN `track_artist_key` TEXT",
                    "ALTER TABLE `remote_track_ready` ADD COLUMN `track_artist_sort` TEXT", "CREATE INDEX IF NOT EXISTS `index_track_track_artist_key_playable_title_sort_id` ON `track` (`track_artist_key`, `playable`, `title_sort`, `id`)"
                    , "CREATE INDEX IF NOT EXISTS `index_track_playable_track_artist_sort_track_artist_key_album_canon` ON `track` (`playable`, `track_artist_sort`, `track_artist_key`, `album_canon`)",
            "ALTER TABLE `album` ADD COLUMN `genre` TEXT", "ALTER TABLE `album` ADD COLUMN `genre_sort` TEXT", "ALTER TABLE `album` ADD COLUMN `last_added_at` INTEGER",
                    "CREATE INDEX IF NOT EXISTS `index_album_genre_sort_title_sort_artist_sort_album_key` ON `album` (`genre_sort`, `title_sort`, `artist_sort`, `album_key`)", "CREATE INDEX IF NOT EXISTS `index_album_last_added_at_title_sort_artist_sort_album_key` ON `album` (`last_added_at` DESC, `title_sort` ASC, `artist_sort` ASC, `album_key` ASC)"
                    , "CREATE INDEX IF NOT EXISTS `index_track_user_favorite` ON `track_user` (`favorite`)"});
    /**
     * One guarded CREATE TABLE, so replaying this step on a schema that already has offline_track
     * changes nothing.
     */
    private static final List<String> offlineTrackSql = CollectionsKt.listOf("CREATE TABLE IF NOT EXISTS `offline_track` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");

    /**
     * Private, so INSTANCE is the only instance.
     */
    private Migrations() {
    }

    /**
     * Returns the shared static array; LibraryDatabase.Factory.open passes a copy of it to
     * addMigrations.
     */
    public final Migration[] getMigrations() {
        return MIGRATIONS;
    }

    static {
        // Listed in ascending version order. Room matches steps by their from and to versions, not
        // by array position. A gap in this chain would leave no migration path across it.
        Migration[] migrations = new Migration[]{migration1To2, migration2To3, migration3To4, migration4To5, migration5To6};
        MIGRATIONS = migrations;
        // Each index name spells out its columns in order. For example,
        // index_track_album_key_playable_display_disc_no_display_track_no_title_sort_id can serve
        // album_key = ? AND playable = ? and return rows in disc, track, title_sort, id order
        // without a separate sort. Older single-column indexes are dropped first. The trailing
        // meta insert uses OR IGNORE, so an existing content_revision keeps its value.
        indexRebuildSql = CollectionsKt.listOf(
                new String[]{"DROP INDEX IF EXISTS `index_track_genre_key`", "DROP INDEX IF EXISTS `index_track_title_sort`", "DROP INDEX IF EXISTS `index_track_added_at`", "DROP INDEX IF EXISTS `index_track_user_key`", "DROP INDEX IF EXISTS `index_track_artist_key`",
                        "DROP INDEX IF EXISTS `index_track_album_key_display_disc_no_display_track_no`", "CREATE INDEX IF NOT EXISTS `index_track_album_key_playable_display_disc_no_display_track_no_title_sort_id` ON `track` (`album_key`, `playable`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)"
                        , "CREATE INDEX IF NOT EXISTS `index_track_album_title_key` ON `track` (`album_title_key`)",
                        "CREATE INDEX IF NOT EXISTS `index_track_user_key_playable` ON `track` (`user_key`, `playable`)", "CREATE INDEX IF NOT EXISTS `index_track_playable_title_sort_id` ON `track` (`playable`, `title_sort`, `id`)",
                        "CREATE INDEX IF NOT EXISTS `index_track_playable_artist_sort_album_sort_display_disc_no_display_track_no_title_sort_id` ON `track` (`playable`, `artist_sort`, `album_sort`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)"
                        , "CREATE INDEX IF NOT EXISTS `index_track_playable_album_sort_display_disc_no_display_track_no_title_sort_id` ON `track` (`playable`, `album_sort`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)",
                        "CREATE INDEX IF NOT EXISTS `index_track_playable_added_at_id` ON `track` (`playable` ASC, `added_at` DESC, `id` ASC)", "DROP INDEX IF EXISTS `index_track_title_letter_title_sort`", "CREATE INDEX IF NOT EXISTS `index_track_playable_title_letter_title_sort_id` ON `track` (`playable`, `title_letter`, `title_sort`, `id`)",
                        "CREATE INDEX IF NOT EXISTS `index_track_genre_key_playable_title_sort_id` ON `track` (`genre_key`, `playable`, `title_sort`, `id`)", "CREATE INDEX IF NOT EXISTS `index_track_artist_key_playable_title_sort_id` ON `track` (`artist_key`, `playable`, `title_sort`, `id`)", "CREATE INDEX IF NOT EXISTS `index_track_lossless_playable_title_sort_id_bit_depth_sample_rate` ON `track` (`lossless`, `playable`, `title_sort`, `id`, `bit_depth`, `sample_rate`)"
                        , "CREATE INDEX IF NOT EXISTS `index_track_playable_search_text_title_search_artist_album_search_title_sort_id` ON `track` (`playable`, `search_text`, `title_search`, `artist_album_search`, `title_sort`, `id`)"
                        , "CREATE INDEX IF NOT EXISTS `index_track_user_rating` ON `track_user` (`rating`)",
                        "CREATE INDEX IF NOT EXISTS `index_track_user_play_count_last_played_at` ON `track_user` (`play_count`, `last_played_at`)", "CREATE INDEX IF NOT EXISTS `index_track_user_last_played_at` ON `track_user` (`last_played_at`)"
                        , "DROP INDEX IF EXISTS `index_album_title_sort_artist_sort`", "DROP INDEX IF EXISTS `index_album_artist_sort_title_sort`", "CREATE INDEX IF NOT EXISTS `index_album_title_sort_artist_sort_album_key` ON `album` (`title_sort`, `artist_sort`, `album_key`)"
                        , "CREATE INDEX IF NOT EXISTS `index_album_artist_sort_title_sort_album_key` ON `album` (`artist_sort`, `title_sort`, `album_key`)",
                        "CREATE INDEX IF NOT EXISTS `index_album_title_letter` ON `album` (`title_letter`)", "DROP INDEX IF EXISTS `index_artist_artist_sort`", "CREATE INDEX IF NOT EXISTS `index_artist_artist_sort_artist_key` ON `artist` (`artist_sort`, `artist_key`)"
                        , "ALTER TABLE `remote_track_staging` ADD COLUMN `server_rating` INTEGER", "ALTER TABLE `remote_track_staging` ADD COLUMN `user_key` TEXT", "CREATE TABLE IF NOT EXISTS `remote_track_ready` (`id` TEXT NOT NULL, `origin` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT, `album_artist` TEXT, `album` TEXT, `genre` TEXT, `year` INTEGER, `track_no` INTEGER, `disc_no` INTEGER, `duration_ms` INTEGER, `added_at` INTEGER NOT NULL, `audio_path` TEXT, `source_uri` TEXT, `document_id` TEXT, `source_name` TEXT, `source_size` INTEGER, `source_mtime` INTEGER, `source_mime` TEXT, `fingerprint` TEXT, `external_library_id` TEXT, `external_status` TEXT, `server_id` TEXT, `remote_id` TEXT, `remote_album_id` TEXT, `remote_artist_id` TEXT, `remote_path` TEXT, `provider_extra` TEXT, `content_hash` TEXT, `codec` TEXT, `container` TEXT, `sample_rate` INTEGER, `bit_depth` INTEGER, `bitrate` INTEGER, `channels` INTEGER, `lossless` INTEGER, `audio_mime` TEXT, `cover_hash` TEXT, `cover_url` TEXT, `sort_title` TEXT, `sort_artist` TEXT, `sort_album_artist` TEXT, `sort_album` TEXT, `compilation` INTEGER NOT NULL, `composer` TEXT, `rg_track_gain` REAL, `rg_track_peak` REAL, `rg_album_gain` REAL, `rg_album_peak` REAL, `user_key` TEXT NOT NULL, `match_key` TEXT, `album_canon` TEXT NOT NULL, `album_key` TEXT NOT NULL, `album_title_key` TEXT NOT NULL, `artist_key` TEXT, `genre_key` TEXT, `composer_key` TEXT, `title_sort` TEXT NOT NULL, `artist_sort` TEXT NOT NULL, `album_sort` TEXT NOT NULL, `title_letter` TEXT NOT NULL, `search_text` TEXT NOT NULL, `playable` INTEGER NOT NULL, `title_search` TEXT NOT NULL, `artist_album_search` TEXT NOT NULL, `display_title` TEXT NOT NULL, `display_artist` TEXT, `display_album_artist` TEXT, `display_album` TEXT, `display_genre` TEXT, `display_year` INTEGER, `display_track_no` INTEGER, `display_disc_no` INTEGER, `display_composer` TEXT, `overrides_hash` TEXT, `extra_json` TEXT, `volume_id` TEXT, `mediastore_id` INTEGER, `media_kind` TEXT, PRIMARY KEY(`id`))"
                        , "CREATE INDEX IF NOT EXISTS `index_remote_track_ready_server_id` ON `remote_track_ready` (`server_id`)",
                        "INSERT OR IGNORE INTO meta(`key`, value) VALUES ('content_revision', 0)"});
        // Only track gets the new folder index; remote_track_ready receives the two columns but no
        // index on them.
        folderPathSql = CollectionsKt.listOf(
                new String[]{"ALTER TABLE `track` ADD COLUMN `folder_path` TEXT",
                        "ALTER TABLE `track` ADD COLUMN `folder_key` TEXT", "ALTER TABLE `remote_track_ready` ADD COLUMN `folder_path` TEXT"
                        , "ALTER TABLE `remote_track_ready` ADD COLUMN `folder_key` TEXT", "CREATE INDEX IF NOT EXISTS `index_track_external_library_id_folder_key_media_kind` ON `track` (`external_library_id`, `folder_key`, `media_kind`)"});
        // Each audiobook table has a TEXT id primary key and an optional extra_json column.
        // Progress is stored in last_chapter_id, last_position_ms and completed on audiobook, and
        // in position_ms and completed on each chapter.
        audiobookSql = CollectionsKt.listOf(
                new String[]{"CREATE TABLE IF NOT EXISTS "
                        + "`audiobook` (`id` TEXT NOT NULL, `source` TEXT NOT NULL, `source_id` TEXT, `source_uri` TEXT, `source_tree_uri` TEXT, `remote_scope` TEXT, `title` TEXT NOT NULL, `author` TEXT, `description` TEXT, `language` TEXT, `year` TEXT, `num_sections` INTEGER NOT NULL, `total_duration_ms` INTEGER NOT NULL, `cover_url` TEXT, `added_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `last_chapter_id` TEXT, `last_position_ms` INTEGER NOT NULL, `last_played_at` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `playback_speed` REAL, `unavailable` INTEGER, `extra_json` TEXT, PRIMARY KEY(`id`))"
                        , "CREATE INDEX IF NOT EXISTS `index_audiobook_last_played_at` ON `audiobook` (`last_played_at`)",
                        "CREATE INDEX IF NOT EXISTS `index_audiobook_source` ON `audiobook` (`source`)", "CREATE TABLE IF NOT EXISTS "
                        + "`audiobook_chapter` (`id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `source_chapter_id` TEXT, `chapter_number` INTEGER NOT NULL, `source_order` INTEGER NOT NULL, `title` TEXT NOT NULL, `source_url` TEXT, `start_ms` INTEGER, `end_ms` INTEGER, `duration_ms` INTEGER NOT NULL, `position_ms` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `readers` TEXT, `local_document_id` TEXT, `extra_json` TEXT, PRIMARY KEY(`id`))"
                        , "CREATE INDEX IF NOT EXISTS `index_audiobook_chapter_book_id` ON `audiobook_chapter` (`book_id`)", "CREATE INDEX IF NOT EXISTS `index_audiobook_chapter_book_id_chapter_number_source_order` ON `audiobook_chapter` (`book_id`, `chapter_number`, `source_order`)"
                        , "CREATE TABLE IF NOT EXISTS `audiobook_bookmark` (`id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `chapter_id` TEXT NOT NULL, `position_ms` INTEGER NOT NULL, `note` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `extra_json` TEXT, PRIMARY KEY(`id`))",
                        "CREATE INDEX IF NOT EXISTS `index_audiobook_bookmark_book_id` ON `audiobook_bookmark` (`book_id`)", "CREATE INDEX IF NOT EXISTS `index_audiobook_bookmark_chapter_id` ON `audiobook_bookmark` (`chapter_id`)"});
    }

    /**
     * Read by migration1To2 at migrate time; the four getters below serve the other steps the same
     * way.
     */
    public final List<String> getIndexRebuildSql() {
        return indexRebuildSql;
    }

    public final List<String> getFolderPathSql() {
        return folderPathSql;
    }

    public final List<String> getAudiobookSql() {
        return audiobookSql;
    }

    public final List<String> getSortKeySql() {
        return sortKeySql;
    }

    public final List<String> getOfflineTrackSql() {
        return offlineTrackSql;
    }
}
