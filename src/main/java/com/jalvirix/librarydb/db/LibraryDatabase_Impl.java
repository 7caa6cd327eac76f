/*
 * Provides the Room database for track, album, playlist and audiobook data: it declares 30 SQLite
 * tables, builds 13 DAO objects on demand and gives Room the steps to create, drop, validate and
 * clear the schema. Each accessor returns one DAO per database instance, built on first use by a
 * Lazy that passes this database in. createOpenDelegate returns the object Room drives on open:
 * createAllTables lays down the schema, onValidateSchema checks it table by table, and onOpen
 * starts invalidation tracking. The 30 table names appear in the same order in all five table
 * lists, so a schema change must touch each one.
 */
package com.jalvirix.librarydb.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Reflection;

import kotlin.Lazy;
import kotlin.LazyKt;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;

import kotlin.reflect.KClass;

import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

/**
 * Final subclass of LibraryDatabase that supplies Room's hooks: DAO accessors, table clearing,
 * invalidation tracking, the open delegate, and migration and converter metadata. Its only fields
 * are the thirteen Lazy holders, each assigned once during construction. Every DAO they produce
 * receives this database as its constructor argument, so a DAO taken from one database object
 * works against that object's connections and not another's.
 */
public final class LibraryDatabase_Impl extends LibraryDatabase {
   /**
    * LazyKt.lazy without a mode argument uses the synchronized mode, so two threads making the
    * first trackDao() call at once still run the lambda once and both get the same TrackDaoImpl.
    * The lambda captures this, but it runs only on the first getValue, and by then the constructor
    * has finished assigning every field.
    */
   private final Lazy _trackDao = LazyKt.lazy(() -> new TrackDaoImpl(this));
   /**
    * _browseDao backs browseDao(), yet the class it builds is LibraryDaoImpl. The field name, the
    * accessor, the interface BrowseDao and the implementation name all differ, so a maintainer
    * tracing a browse query has to start from LibraryDaoImpl. The same pairing is repeated in
    * getRequiredTypeConverterClasses, and both places must change together.
    */
   private final Lazy _browseDao = LazyKt.lazy(() -> new LibraryDaoImpl(this));
   /**
    * _userDao builds a UserDaoImpl, which userDao() returns typed as UserDataStore, not as a type
    * named after users or DAOs. getRequiredTypeConverterClasses registers the converters of
    * UserDaoImpl under UserDataStore. Swapping the class here without updating that entry would
    * leave Room checking converters for a class that is no longer built.
    */
   private final Lazy _userDao = LazyKt.lazy(() -> new UserDaoImpl(this));
   private final Lazy _playlistDao = LazyKt.lazy(() -> new PlaylistDaoImpl(this));
   private final Lazy _sourceDao = LazyKt.lazy(() -> new SourceDaoImpl(this));
   private final Lazy _syncDao = LazyKt.lazy(() -> new SyncDaoImpl(this));
   private final Lazy _metaDao = LazyKt.lazy(() -> new MetaDaoImpl(this));
   /**
    * _historyDao builds a HistoryDaoImpl, but historyDao() returns it as ScanDbBase, and the
    * converter map keys it under ScanDbBase as well. The history name appears only on the field,
    * the accessor and the implementation class; callers see the ScanDbBase type.
    */
   private final Lazy _historyDao = LazyKt.lazy(() -> new HistoryDaoImpl(this));
   private final Lazy _scanDao = LazyKt.lazy(() -> new ScanDaoImpl(this));
   private final Lazy _autoDao = LazyKt.lazy(() -> new AutoDaoImpl(this));
   /**
    * _fastReadDao builds TrackSearchDao, the one implementation class here without an Impl suffix,
    * and fastReadDao() returns it as LibraryQuery. Its converter list comes from
    * TrackSearchDao.Companion, keyed by LibraryQuery in the converter map.
    */
   private final Lazy _fastReadDao = LazyKt.lazy(() -> new TrackSearchDao(this));
   /**
    * _audiobookDao builds an AudiobookDaoImpl on the first audiobookDao() call. The audiobook,
    * audiobook_chapter and audiobook_bookmark tables it presumably reads are among the 30 that
    * clearAllTables empties and the invalidation tracker watches.
    */
   private final Lazy _audiobookDao = LazyKt.lazy(() -> new AudiobookDaoImpl(this));
   /**
    * _offlineDao holds an OfflineDaoImpl, and offlineDao() casts it to OfflineDao.
    */
   private final Lazy _offlineDao = LazyKt.lazy(() -> new OfflineDaoImpl(this));

   /**
    * Like every accessor in this class, trackDao() calls getValue on its Lazy: the first call
    * builds the DAO, and later calls, from any thread, return that same object for the life of
    * this database instance.
    */
   @Override
   public TrackDao trackDao() {
      // _trackDao holds a TrackDaoImpl, but the accessor returns it as TrackDao. The cast is
      // unchecked until the first call, so a field built with a class that does not implement
      // TrackDao fails then with ClassCastException.
      return (TrackDao)this._trackDao.getValue();
   }

   @Override
   public AutoDao autoDao() {
      // autoDao() is the accessor typed AutoDao; it returns the AutoDaoImpl from _autoDao, not
      // the TrackDaoImpl in _trackDao.
      return (AutoDao)this._autoDao.getValue();
   }

   /**
    * Returns the LibraryDaoImpl from _browseDao as BrowseDao. The object is created on the first
    * call and reused afterwards.
    */
   @Override
   public BrowseDao browseDao() {
      // The cast succeeds only while LibraryDaoImpl implements BrowseDao. Because the Lazy is
      // untyped, the compiler cannot check it, and a mismatch would surface as a
      // ClassCastException on the first browseDao() call.
      return (BrowseDao)this._browseDao.getValue();
   }

   /**
    * Returns the TrackSearchDao from _fastReadDao typed as LibraryQuery. There is one instance per
    * database, built lazily.
    */
   @Override
   public LibraryQuery fastReadDao() {
      // This is an unchecked cast from Object to LibraryQuery, resolved at run time.
      // TrackSearchDao must keep implementing or extending LibraryQuery for this line to succeed.
      return (LibraryQuery)this._fastReadDao.getValue();
   }

   /**
    * Returns the AudiobookDaoImpl from _audiobookDao typed as AudiobookDao. It is built on first
    * use and shared by every later caller.
    */
   @Override
   public AudiobookDao audiobookDao() {
      // The cast depends on AudiobookDaoImpl implementing AudiobookDao. The same pair is keyed
      // together in getRequiredTypeConverterClasses.
      return (AudiobookDao)this._audiobookDao.getValue();
   }

   /**
    * Returns the OfflineDaoImpl described on _offlineDao. Its one table, offline_track, holds only
    * an id column.
    */
   @Override
   public OfflineDao offlineDao() {
      return (OfflineDao)this._offlineDao.getValue();
   }

   /**
    * Returns the UserDaoImpl built by _userDao, typed as UserDataStore. The accessor name and the
    * returned type do not share a word.
    */
   @Override
   public UserDataStore userDao() {
      // The cast to UserDataStore happens at run time. UserDaoImpl must stay assignable to
      // UserDataStore, or the first userDao() call throws.
      return (UserDataStore)this._userDao.getValue();
   }

   /**
    * Returns the PlaylistDaoImpl built by _playlistDao as PlaylistDao. Both the playlist and
    * playlist_item tables are declared below.
    */
   @Override
   public PlaylistDao playlistDao() {
      // This is a run-time cast, like the other accessors. The converter map pairs PlaylistDao
      // with PlaylistDaoImpl.Companion, which matches this field.
      return (PlaylistDao)this._playlistDao.getValue();
   }

   /**
    * Returns the SourceDaoImpl from _sourceDao as SourceDao, created on the first call and reused
    * after that.
    */
   @Override
   public SourceDao sourceDao() {
      // The unchecked cast relies on SourceDaoImpl implementing SourceDao. The converter map uses
      // the same pairing.
      return (SourceDao)this._sourceDao.getValue();
   }

   @Override
   public SyncDao syncDao() {
      // _syncDao holds a SyncDaoImpl, returned as SyncDao.
      return (SyncDao)this._syncDao.getValue();
   }

   @Override
   public MetaDao metaDao() {
      // _metaDao holds a MetaDaoImpl, returned as MetaDao.
      return (MetaDao)this._metaDao.getValue();
   }

   /**
    * Returns the HistoryDaoImpl from _historyDao typed as ScanDbBase, so callers of historyDao()
    * see only the ScanDbBase members.
    */
   @Override
   public ScanDbBase historyDao() {
      // The cast succeeds only while HistoryDaoImpl is a ScanDbBase. The converter map also keys
      // HistoryDaoImpl's converters under ScanDbBase.
      return (ScanDbBase)this._historyDao.getValue();
   }

   @Override
   public ScanDao scanDao() {
      // _scanDao holds a ScanDaoImpl, returned as ScanDao.
      return (ScanDao)this._scanDao.getValue();
   }

   /**
    * Deletes the rows of all 30 schema tables while keeping the tables, indexes and
    * room_master_table. room_master_table is not in the list, so the identity hash row survives a
    * clear.
    */
   @Override
   public void clearAllTables() {
      // The array must name every table that createAllTables builds; a table left out keeps its
      // rows after clearAllTables. The false argument tells performClear that no table has foreign
      // keys. That matches the empty foreign-key sets in onValidateSchema and the lack of
      // REFERENCES clauses in the CREATE statements.
      super.performClear(false, new String[]{"track", "track_user", "lyrics", "album", "album_canon_member", "artist", "artist_album", "genre", "playlist", "playlist_item", "imported_playlist_file", "external_library", "server", "sync_state", "artwork", "play_event", "pending_op", "remote_track_staging", "remote_track_ready", "remote_playlist_staging", "pending_recompute", "meta", "volume", "scan_job", "scan_inflight", "scan_blacklist", "audiobook", "audiobook_chapter", "audiobook_bookmark", "offline_track"});
   }

   /**
    * Builds the tracker that records which tables change so that observers can be told. It is
    * created with this database and the same 30 names that clearAllTables and createAllTables use.
    */
   @Override
   protected InvalidationTracker createInvalidationTracker() {
      LinkedHashMap shadow = new LinkedHashMap();
      LinkedHashMap viewTables = new LinkedHashMap();
      // The two empty maps declare no shadow tables and no views, so tracking is keyed only on the
      // listed table names. A table missing from this array cannot be observed through this
      // tracker, even though it exists in the file.
      return new InvalidationTracker(this, shadow, viewTables, new String[]{"track", "track_user", "lyrics", "album", "album_canon_member", "artist", "artist_album", "genre", "playlist", "playlist_item", "imported_playlist_file", "external_library", "server", "sync_state", "artwork", "play_event", "pending_op", "remote_track_staging", "remote_track_ready", "remote_playlist_staging", "pending_recompute", "meta", "volume", "scan_job", "scan_inflight", "scan_blacklist", "audiobook", "audiobook_chapter", "audiobook_bookmark", "offline_track"});
   }

   /**
    * Returns the delegate that Room calls while opening the file: to create the schema on a new
    * file, to hook migrations, to validate the result and to run open-time setup.
    */
   @Override
   protected RoomOpenDelegate createOpenDelegate() {
      // 6 is the schema version that Room compares with the version stored in the file to decide
      // between creating, migrating or opening as is. The first string is the identity hash that
      // createAllTables writes into room_master_table, and the two literals must stay identical.
      // If an existing file stores a hash that matches neither string, Room refuses to open it.
      RoomOpenDelegate openDelegate = new RoomOpenDelegate(6, "013c56c8b7f279775d556e4275631b34", "a837f914aa0df4737fb46a48916dc3f6") {
         // Runs on a new file and lays down the full schema. Every statement uses IF NOT EXISTS,
         // so a second run skips objects that already exist instead of failing. It also leaves an
         // older table shape untouched, which onValidateSchema would then report. Each index
         // statement comes after the table it names, because SQLite cannot index a table that does
         // not exist yet.
         @Override
         public void createAllTables(SQLiteConnection connection) {
            // track uses a TEXT id as its primary key with an explicit NOT NULL; without it,
            // SQLite would accept NULL in a non-INTEGER primary key. Eighteen columns are NOT
            // NULL: id, origin, title, added_at, compilation, user_key, album_canon, album_key,
            // album_title_key, the three *_sort columns, title_letter, search_text, playable,
            // title_search, artist_album_search and display_title. No column has a DEFAULT, so
            // every insert must supply all eighteen.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `track` (`id` TEXT NOT NULL, `origin` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT, `album_artist` TEXT, `album` TEXT, `genre` TEXT, `year` INTEGER, `track_no` INTEGER, `disc_no` INTEGER, `duration_ms` INTEGER, `added_at` INTEGER NOT NULL, `audio_path` TEXT, `source_uri` TEXT, `document_id` TEXT, `source_name` TEXT, `source_size` INTEGER, `source_mtime` INTEGER, `source_mime` TEXT, `fingerprint` TEXT, `external_library_id` TEXT, `external_status` TEXT, `server_id` TEXT, `remote_id` TEXT, `remote_album_id` TEXT, `remote_artist_id` TEXT, `remote_path` TEXT, `provider_extra` TEXT, `content_hash` TEXT, `codec` TEXT, `container` TEXT, `sample_rate` INTEGER, `bit_depth` INTEGER, `bitrate` INTEGER, `channels` INTEGER, `lossless` INTEGER, `audio_mime` TEXT, `cover_hash` TEXT, `cover_url` TEXT, `sort_title` TEXT, `sort_artist` TEXT, `sort_album_artist` TEXT, `sort_album` TEXT, `compilation` INTEGER NOT NULL, `composer` TEXT, `rg_track_gain` REAL, `rg_track_peak` REAL, `rg_album_gain` REAL, `rg_album_peak` REAL, `user_key` TEXT NOT NULL, `match_key` TEXT, `album_canon` TEXT NOT NULL, `album_key` TEXT NOT NULL, `album_title_key` TEXT NOT NULL, `artist_key` TEXT, `genre_key` TEXT, `composer_key` TEXT, `title_sort` TEXT NOT NULL, `artist_sort` TEXT NOT NULL, `album_sort` TEXT NOT NULL, `title_letter` TEXT NOT NULL, `search_text` TEXT NOT NULL, `playable` INTEGER NOT NULL, `title_search` TEXT NOT NULL, `artist_album_search` TEXT NOT NULL, `display_title` TEXT NOT NULL, `display_artist` TEXT, `display_album_artist` TEXT, `display_album` TEXT, `display_genre` TEXT, `display_year` INTEGER, `display_track_no` INTEGER, `display_disc_no` INTEGER, `display_composer` TEXT, `overrides_hash` TEXT, `extra_json` TEXT, `volume_id` TEXT, `mediastore_id` INTEGER, `media_kind` TEXT, `folder_path` TEXT, `folder_key` TEXT, `track_artist_key` TEXT, `track_artist_sort` TEXT, PRIMARY KEY(`id`))");
            // Leads with album_key, then playable, disc, track, title_sort and id. Rows of one
            // album with a fixed playable value therefore come out in disc-then-track order, with
            // title_sort and then the unique id breaking ties. In SQLite ascending order NULL
            // sorts lowest, so a track with no display_disc_no comes before disc 1.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_album_key_playable_display_disc_no_display_track_no_title_sort_id` ON `track` (`album_key`, `playable`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)");
            // This is the first of six single-column indexes (album_canon, album_title_key,
            // server_id, external_library_id, fingerprint). Each lets an equality lookup on that
            // column avoid scanning the whole track table. None of them is UNIQUE, so many tracks
            // can share a value, and NULL entries are indexed too.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_album_canon` ON `track` (`album_canon`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_album_title_key` ON `track` (`album_title_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_server_id` ON `track` (`server_id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_external_library_id` ON `track` (`external_library_id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_fingerprint` ON `track` (`fingerprint`)");
            // Pairs user_key with playable, so a lookup by user_key can also filter on playable
            // from the index. user_key is not unique in track: the only UNIQUE index in the whole
            // schema is on pending_op.replace_key.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_key_playable` ON `track` (`user_key`, `playable`)");
            // With playable fixed, entries are ordered by title_sort and then id. Because id is
            // the primary key, this gives a total order that a paged listing can resume from using
            // the last (title_sort, id) pair.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_title_sort_id` ON `track` (`playable`, `title_sort`, `id`)");
            // Orders playable tracks by artist_sort, album_sort, disc, track number, title_sort
            // and id. Its seven columns are the longest key in the schema, and onValidateSchema
            // lists the same seven names with seven ASC entries.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_artist_sort_album_sort_display_disc_no_display_track_no_title_sort_id` ON `track` (`playable`, `artist_sort`, `album_sort`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_album_sort_display_disc_no_display_track_no_title_sort_id` ON `track` (`playable`, `album_sort`, `display_disc_no`, `display_track_no`, `title_sort`, `id`)");
            // This is the only track index with a DESC column. With playable fixed, the newest
            // added_at comes first and ties go to the smaller id. The matching Index entry in
            // onValidateSchema lists the orders ASC, DESC, ASC; changing the direction here
            // without changing it there makes validation fail.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_added_at_id` ON `track` (`playable` ASC, `added_at` DESC, `id` ASC)");
            // Groups playable tracks by title_letter before title_sort and id. A query that fixes
            // both playable and title_letter can read one letter's tracks straight from the index
            // in title order.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_title_letter_title_sort_id` ON `track` (`playable`, `title_letter`, `title_sort`, `id`)");
            // genre_key comes first, then playable, title_sort and id. genre_key is nullable, so
            // tracks without a genre key share the NULL group at the start of the index.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_genre_key_playable_title_sort_id` ON `track` (`genre_key`, `playable`, `title_sort`, `id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_artist_key_playable_title_sort_id` ON `track` (`artist_key`, `playable`, `title_sort`, `id`)");
            // lossless leads, followed by playable, title_sort and id, with bit_depth and
            // sample_rate at the end. Because those two values are stored in the index, a query
            // that needs only these six columns can be answered without reading the track row.
            // lossless is nullable, so NULL entries sort ahead of 0 and 1.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_lossless_playable_title_sort_id_bit_depth_sample_rate` ON `track` (`lossless`, `playable`, `title_sort`, `id`, `bit_depth`, `sample_rate`)");
            // Holds playable and the three NOT NULL search columns, followed by title_sort and id.
            // A filter that fixes playable and matches search_text by equality or prefix range can
            // use the index, while a pattern with a leading wildcard cannot seek into it.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_search_text_title_search_artist_album_search_title_sort_id` ON `track` (`playable`, `search_text`, `title_search`, `artist_album_search`, `title_sort`, `id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_match_key` ON `track` (`match_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_composer_key` ON `track` (`composer_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_volume_id` ON `track` (`volume_id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_mediastore_id` ON `track` (`mediastore_id`)");
            // A three-column key of external_library_id, folder_key and media_kind, none of them
            // NOT NULL. A lookup of one library's folder can seek on the first two columns and
            // narrow by media_kind within them.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_external_library_id_folder_key_media_kind` ON `track` (`external_library_id`, `folder_key`, `media_kind`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_track_artist_key_playable_title_sort_id` ON `track` (`track_artist_key`, `playable`, `title_sort`, `id`)");
            // Orders playable tracks by track_artist_sort, then track_artist_key and album_canon.
            // The matching Index entry in onValidateSchema is the last of the 23 track indexes it
            // checks.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_playable_track_artist_sort_track_artist_key_album_canon` ON `track` (`playable`, `track_artist_sort`, `track_artist_key`, `album_canon`)");
            // One row per user_key, with nine NOT NULL counters and timestamps and nullable
            // *_override columns. Its user_key has the same name as track.user_key, but no foreign
            // key joins them. SQLite therefore does not stop a track_user row from existing
            // without a matching track, and it does not remove one when such tracks are deleted.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `track_user` (`user_key` TEXT NOT NULL, `rating` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `play_count` INTEGER NOT NULL, `last_played_at` INTEGER NOT NULL, `position` INTEGER NOT NULL, `skip_count` INTEGER NOT NULL, `last_skipped_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `origin_kind` TEXT, `match_key` TEXT, `duration_ms` INTEGER, `title_override` TEXT, `artist_override` TEXT, `album_artist_override` TEXT, `album_override` TEXT, `genre_override` TEXT, `year_override` INTEGER, `track_no_override` INTEGER, `disc_no_override` INTEGER, `composer_override` TEXT, PRIMARY KEY(`user_key`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_match_key` ON `track_user` (`match_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_rating` ON `track_user` (`rating`)");
            // Orders rows by play_count and then last_played_at. Both are NOT NULL here, so every
            // row has a definite place in the order, unlike indexes on nullable columns.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_play_count_last_played_at` ON `track_user` (`play_count`, `last_played_at`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_last_played_at` ON `track_user` (`last_played_at`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_track_user_favorite` ON `track_user` (`favorite`)");
            // Keyed by user_key like track_user, with json NOT NULL, so a row cannot exist without
            // a payload; an empty string is still accepted. It has no secondary index because
            // user_key is already the primary key.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `lyrics` (`user_key` TEXT NOT NULL, `json` TEXT NOT NULL, `user_edited` INTEGER NOT NULL, PRIMARY KEY(`user_key`))");
            // One row per album_key. track_count and duration_ms are NOT NULL without a default,
            // so whoever writes an album row must compute both totals. year, cover_track_id,
            // first_added_at, genre, genre_sort and last_added_at may be NULL.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `album` (`album_key` TEXT NOT NULL, `title` TEXT NOT NULL, `title_key` TEXT NOT NULL, `display_artist` TEXT NOT NULL, `multiple_artists` INTEGER NOT NULL, `year` INTEGER, `track_count` INTEGER NOT NULL, `duration_ms` INTEGER NOT NULL, `cover_track_id` TEXT, `artist_sort` TEXT NOT NULL, `title_sort` TEXT NOT NULL, `title_letter` TEXT NOT NULL, `first_added_at` INTEGER, `genre` TEXT, `genre_sort` TEXT, `last_added_at` INTEGER, PRIMARY KEY(`album_key`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_title_sort_artist_sort_album_key` ON `album` (`title_sort`, `artist_sort`, `album_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_artist_sort_title_sort_album_key` ON `album` (`artist_sort`, `title_sort`, `album_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_title_letter` ON `album` (`title_letter`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_title_key` ON `album` (`title_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_genre_sort_title_sort_artist_sort_album_key` ON `album` (`genre_sort`, `title_sort`, `artist_sort`, `album_key`)");
            // Sorts newest last_added_at first, then by title_sort, artist_sort and album_key
            // ascending. last_added_at is nullable, and SQLite treats NULL as lowest, so in this
            // DESC order albums with no timestamp come after all dated ones.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_last_added_at_title_sort_artist_sort_album_key` ON `album` (`last_added_at` DESC, `title_sort` ASC, `artist_sort` ASC, `album_key` ASC)");
            // The primary key spans (album_key, album_canon), so inserting the same pair twice
            // violates it, while one album_key may pair with several album_canon values. The index
            // on album_canon that follows covers lookups from the canon side, which the primary
            // key cannot serve because its first column is album_key.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `album_canon_member` (`album_key` TEXT NOT NULL, `album_canon` TEXT NOT NULL, PRIMARY KEY(`album_key`, `album_canon`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_album_canon_member_album_canon` ON `album_canon_member` (`album_canon`)");
            // One row per artist_key, with letter and both counts NOT NULL. The two indexes below
            // support ordering by artist_sort, with artist_key breaking ties, and equality lookups
            // by letter.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `artist` (`artist_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, `artist_sort` TEXT NOT NULL, `letter` TEXT NOT NULL, `track_count` INTEGER NOT NULL, `album_count` INTEGER NOT NULL, PRIMARY KEY(`artist_key`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_artist_artist_sort_artist_key` ON `artist` (`artist_sort`, `artist_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_artist_letter` ON `artist` (`letter`)");
            // Same shape as album_canon_member: a composite primary key (artist_key, album_canon)
            // and a separate index on album_canon for lookups by canon. Duplicate pairs fail on
            // the primary key.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `artist_album` (`artist_key` TEXT NOT NULL, `album_canon` TEXT NOT NULL, PRIMARY KEY(`artist_key`, `album_canon`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_artist_album_album_canon` ON `artist_album` (`album_canon`)");
            // genre has only its primary key on genre_key and no other index. display_name and
            // track_count are NOT NULL.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `genre` (`genre_key` TEXT NOT NULL, `display_name` TEXT NOT NULL, `track_count` INTEGER NOT NULL, PRIMARY KEY(`genre_key`))");
            // Playlists are keyed by a TEXT id, with kind and name NOT NULL and server_id
            // optional. The two indexes that follow cover lookups by server_id and by kind.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `playlist` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `server_id` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_playlist_server_id` ON `playlist` (`server_id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_playlist_kind` ON `playlist` (`kind`)");
            // The primary key (playlist_id, position) allows one entry per slot. A duplicate
            // (playlist_id, position) fails, while the same user_key may appear at several
            // positions or in several playlists. The index on user_key serves reverse lookups from
            // a track key to the items that hold it.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `playlist_item` (`playlist_id` TEXT NOT NULL, `position` INTEGER NOT NULL, `user_key` TEXT NOT NULL, PRIMARY KEY(`playlist_id`, `position`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_playlist_item_user_key` ON `playlist_item` (`user_key`)");
            // One row per source_key. playlist_id, name and extra_json may be NULL, and
            // imported_at is required. No index beyond the primary key exists.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `imported_playlist_file` (`source_key` TEXT NOT NULL, `playlist_id` TEXT, `name` TEXT, `imported_at` INTEGER NOT NULL, `extra_json` TEXT, PRIMARY KEY(`source_key`))");
            // Keyed by id, with name, tree_uri, last_scan_at, track_count, allow_delete and
            // auto_rescan all NOT NULL. Only status and extra_json are optional.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `external_library` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `tree_uri` TEXT NOT NULL, `last_scan_at` INTEGER NOT NULL, `track_count` INTEGER NOT NULL, `status` TEXT, `allow_delete` INTEGER NOT NULL, `auto_rescan` INTEGER NOT NULL, `extra_json` TEXT, PRIMARY KEY(`id`))");
            // One row per server id, with provider and created_at required and the remaining
            // columns optional.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `server` (`id` TEXT NOT NULL, `provider` TEXT NOT NULL, `name` TEXT, `base_url` TEXT, `config_json` TEXT, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // At most one row per server_id, because server_id is the whole primary key.
            // track_count and playlist_count are NOT NULL, and last_error and fingerprint may be
            // NULL.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_state` (`server_id` TEXT NOT NULL, `last_sync_at` INTEGER NOT NULL, `last_error` TEXT, `fingerprint` TEXT, `track_count` INTEGER NOT NULL, `playlist_count` INTEGER NOT NULL, PRIMARY KEY(`server_id`))");
            // Keyed by hash, with path required and mime, width and height optional. No other
            // index exists, so lookups that do not use hash scan the table.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `artwork` (`hash` TEXT NOT NULL, `path` TEXT NOT NULL, `mime` TEXT, `width` INTEGER, `height` INTEGER, PRIMARY KEY(`hash`))");
            // The id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns each new row an id
            // larger than any it has handed out for this table, and ids of deleted rows are not
            // reused. The two indexes that follow order events by user_key and then started_at,
            // and by started_at alone.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `play_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_key` TEXT NOT NULL, `track_id` TEXT, `started_at` INTEGER NOT NULL, `listened_ms` INTEGER NOT NULL, `duration_ms` INTEGER, `completed` INTEGER NOT NULL, `skipped` INTEGER NOT NULL, `context` TEXT)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_play_event_user_key_started_at` ON `play_event` (`user_key`, `started_at`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_play_event_started_at` ON `play_event` (`started_at`)");
            // pending_op also uses an AUTOINCREMENT id. server_id, kind, remote_id, created_at,
            // attempts and next_attempt_at are required, and payload, last_error and replace_key
            // are optional.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_op` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `server_id` TEXT NOT NULL, `kind` TEXT NOT NULL, `remote_id` TEXT NOT NULL, `payload` TEXT, `created_at` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `next_attempt_at` INTEGER NOT NULL, `last_error` TEXT, `replace_key` TEXT)");
            // The only UNIQUE index in the schema. Two rows with the same non-NULL replace_key
            // cannot coexist, while any number of rows may have a NULL replace_key, because SQLite
            // treats NULLs as distinct in a unique index. The matching Index entry in
            // onValidateSchema passes true for this index alone.
            SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_op_replace_key` ON `pending_op` (`replace_key`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_op_server_id` ON `pending_op` (`server_id`)");
            // Indexes next_attempt_at, which is NOT NULL, so a range query such as next_attempt_at
            // at or before a given time can seek directly to the due rows.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_pending_op_next_attempt_at` ON `pending_op` (`next_attempt_at`)");
            // The composite primary key (server_id, id) lets the same id appear once per server.
            // Staging a row again under the same pair conflicts with the existing one.
            // content_hash and payload are required, and server_rating and user_key are optional.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_track_staging` (`server_id` TEXT NOT NULL, `id` TEXT NOT NULL, `content_hash` TEXT NOT NULL, `payload` TEXT NOT NULL, `server_rating` INTEGER, `user_key` TEXT, PRIMARY KEY(`server_id`, `id`))");
            // remote_track_ready repeats track's column list exactly: the same names, types, NOT
            // NULL flags and order, with id as the TEXT primary key. Its rows therefore line up
            // with track column for column. Of track's 23 indexes it has none; its only index is
            // the server_id index created next.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_track_ready` (`id` TEXT NOT NULL, `origin` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT, `album_artist` TEXT, `album` TEXT, `genre` TEXT, `year` INTEGER, `track_no` INTEGER, `disc_no` INTEGER, `duration_ms` INTEGER, `added_at` INTEGER NOT NULL, `audio_path` TEXT, `source_uri` TEXT, `document_id` TEXT, `source_name` TEXT, `source_size` INTEGER, `source_mtime` INTEGER, `source_mime` TEXT, `fingerprint` TEXT, `external_library_id` TEXT, `external_status` TEXT, `server_id` TEXT, `remote_id` TEXT, `remote_album_id` TEXT, `remote_artist_id` TEXT, `remote_path` TEXT, `provider_extra` TEXT, `content_hash` TEXT, `codec` TEXT, `container` TEXT, `sample_rate` INTEGER, `bit_depth` INTEGER, `bitrate` INTEGER, `channels` INTEGER, `lossless` INTEGER, `audio_mime` TEXT, `cover_hash` TEXT, `cover_url` TEXT, `sort_title` TEXT, `sort_artist` TEXT, `sort_album_artist` TEXT, `sort_album` TEXT, `compilation` INTEGER NOT NULL, `composer` TEXT, `rg_track_gain` REAL, `rg_track_peak` REAL, `rg_album_gain` REAL, `rg_album_peak` REAL, `user_key` TEXT NOT NULL, `match_key` TEXT, `album_canon` TEXT NOT NULL, `album_key` TEXT NOT NULL, `album_title_key` TEXT NOT NULL, `artist_key` TEXT, `genre_key` TEXT, `composer_key` TEXT, `title_sort` TEXT NOT NULL, `artist_sort` TEXT NOT NULL, `album_sort` TEXT NOT NULL, `title_letter` TEXT NOT NULL, `search_text` TEXT NOT NULL, `playable` INTEGER NOT NULL, `title_search` TEXT NOT NULL, `artist_album_search` TEXT NOT NULL, `display_title` TEXT NOT NULL, `display_artist` TEXT, `display_album_artist` TEXT, `display_album` TEXT, `display_genre` TEXT, `display_year` INTEGER, `display_track_no` INTEGER, `display_disc_no` INTEGER, `display_composer` TEXT, `overrides_hash` TEXT, `extra_json` TEXT, `volume_id` TEXT, `mediastore_id` INTEGER, `media_kind` TEXT, `folder_path` TEXT, `folder_key` TEXT, `track_artist_key` TEXT, `track_artist_sort` TEXT, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_remote_track_ready_server_id` ON `remote_track_ready` (`server_id`)");
            // Keyed by (server_id, id) like remote_track_staging, with one required payload
            // column.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_playlist_staging` (`server_id` TEXT NOT NULL, `id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`server_id`, `id`))");
            // Both columns form the primary key, and there are no others. A row's presence is its
            // whole content, so inserting the same (kind, key) twice violates the primary key.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pending_recompute` (`kind` TEXT NOT NULL, `key` TEXT NOT NULL, PRIMARY KEY(`kind`, `key`))");
            // Maps a TEXT key to an INTEGER value that is NOT NULL. There is one row per key, and
            // an absent key simply has no row.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `meta` (`key` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`key`))");
            // Keyed by a TEXT id. removable, state and last_seen_at are required, and label,
            // ms_version and ms_generation may be NULL.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `volume` (`id` TEXT NOT NULL, `label` TEXT, `removable` INTEGER NOT NULL, `state` TEXT NOT NULL, `last_seen_at` INTEGER NOT NULL, `ms_version` TEXT, `ms_generation` INTEGER, PRIMARY KEY(`id`))");
            // The third AUTOINCREMENT table. done, total and written are NOT NULL integers, while
            // phase, finished_at and error are optional, so a job row can exist before it has a
            // phase or a finish time.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scan_job` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `state` TEXT NOT NULL, `phase` TEXT, `started_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `finished_at` INTEGER, `done` INTEGER NOT NULL, `total` INTEGER NOT NULL, `written` INTEGER NOT NULL, `error` TEXT)");
            // Keyed by key, with uri, batch_size and started_at required and size and mtime
            // optional.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scan_inflight` (`key` TEXT NOT NULL, `uri` TEXT NOT NULL, `batch_size` INTEGER NOT NULL, `started_at` INTEGER NOT NULL, `size` INTEGER, `mtime` INTEGER, PRIMARY KEY(`key`))");
            // Keyed by key, with at required and size, mtime and reason optional. It has no extra
            // index.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `scan_blacklist` (`key` TEXT NOT NULL, `size` INTEGER, `mtime` INTEGER, `reason` TEXT, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))");
            // Keyed by a TEXT id. year is TEXT here, whereas track and album store year as
            // INTEGER, so the values are not compared with integer affinity. playback_speed is
            // REAL and unavailable is INTEGER, and both may be NULL. The two indexes that follow
            // cover last_played_at and source.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `audiobook` (`id` TEXT NOT NULL, `source` TEXT NOT NULL, `source_id` TEXT, `source_uri` TEXT, `source_tree_uri` TEXT, `remote_scope` TEXT, `title` TEXT NOT NULL, `author` TEXT, `description` TEXT, `language` TEXT, `year` TEXT, `num_sections` INTEGER NOT NULL, `total_duration_ms` INTEGER NOT NULL, `cover_url` TEXT, `added_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `last_chapter_id` TEXT, `last_position_ms` INTEGER NOT NULL, `last_played_at` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `playback_speed` REAL, `unavailable` INTEGER, `extra_json` TEXT, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_last_played_at` ON `audiobook` (`last_played_at`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_source` ON `audiobook` (`source`)");
            // Chapters are keyed by their own TEXT id, with book_id NOT NULL but no foreign key to
            // audiobook. Deleting a book therefore does not remove its chapters at the SQLite
            // level. chapter_number, source_order, duration_ms, position_ms and completed are
            // required.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `audiobook_chapter` (`id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `source_chapter_id` TEXT, `chapter_number` INTEGER NOT NULL, `source_order` INTEGER NOT NULL, `title` TEXT NOT NULL, `source_url` TEXT, `start_ms` INTEGER, `end_ms` INTEGER, `duration_ms` INTEGER NOT NULL, `position_ms` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `readers` TEXT, `local_document_id` TEXT, `extra_json` TEXT, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_chapter_book_id` ON `audiobook_chapter` (`book_id`)");
            // With book_id fixed, entries are ordered by chapter_number and then source_order, so
            // one book's chapters can be read in order from the index, with source_order
            // separating rows that share a chapter_number.
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_chapter_book_id_chapter_number_source_order` ON `audiobook_chapter` (`book_id`, `chapter_number`, `source_order`)");
            // Bookmarks are keyed by id. book_id, chapter_id, position_ms, note, created_at and
            // updated_at are NOT NULL, so note must be supplied, although an empty string is
            // accepted. The two indexes that follow serve lookups by book and by chapter.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `audiobook_bookmark` (`id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `chapter_id` TEXT NOT NULL, `position_ms` INTEGER NOT NULL, `note` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `extra_json` TEXT, PRIMARY KEY(`id`))");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_bookmark_book_id` ON `audiobook_bookmark` (`book_id`)");
            SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_audiobook_bookmark_chapter_id` ON `audiobook_bookmark` (`chapter_id`)");
            // The smallest table: a single TEXT id that is also its primary key. A row's presence
            // is all it records.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_track` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
            // Room keeps its identity hash in this table. It is created here but is not among the
            // 30 names in clearAllTables, the invalidation tracker or dropAllTables.
            SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE writes the hash under the fixed id, so a rerun overwrites the
            // earlier row instead of adding a second one. This literal must match the first hash
            // passed to the RoomOpenDelegate constructor.
            SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '013c56c8b7f279775d556e4275631b34')");
         }

         // Drops all 30 schema tables, in the same order used to create them. Room calls this when
         // it rebuilds a file instead of migrating it, then calls createAllTables.
         // room_master_table is not dropped here.
         @Override
         public void dropAllTables(SQLiteConnection connection) {
            // Dropping a table also removes its indexes in SQLite, so no DROP INDEX statements are
            // needed. IF EXISTS lets the method run on a file where some tables are already gone.
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `track`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `track_user`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `lyrics`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `album`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `album_canon_member`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `artist`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `artist_album`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `genre`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `playlist`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `playlist_item`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `imported_playlist_file`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `external_library`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `server`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_state`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `artwork`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `play_event`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_op`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_track_staging`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_track_ready`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_playlist_staging`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `pending_recompute`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `meta`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `volume`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scan_job`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scan_inflight`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `scan_blacklist`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `audiobook`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `audiobook_chapter`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `audiobook_bookmark`");
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_track`");
         }

         // Has no body, so nothing beyond createAllTables runs when a new file is created.
         @Override
         public void onCreate(SQLiteConnection connection) {
         }

         // Runs each time the database is opened.
         @Override
         public void onOpen(SQLiteConnection connection) {
            // Prepares the invalidation tracker on the opened connection. Without this step,
            // observers of the 30 tracked tables would not be notified of writes made through it.
            LibraryDatabase_Impl.this.internalInitInvalidationTracker(connection);
         }

         // Has no body; nothing runs after migrations finish, apart from the validation Room
         // performs through onValidateSchema.
         @Override
         public void onPostMigrate(SQLiteConnection connection) {
         }

         // Runs before migrations are applied.
         @Override
         public void onPreMigrate(SQLiteConnection connection) {
            // Removes full-text-search sync triggers from the file before migrations change
            // tables. No shadow tables are declared in createInvalidationTracker, so nothing here
            // recreates such triggers afterwards.
            DBUtil.dropFtsSyncTriggers(connection);
         }

         // Checks each of the 30 tables in creation order by building the expected TableInfo,
         // reading the live one from the connection and comparing them. The first mismatch returns
         // a failure naming that table and its entity class, with both descriptions, and the
         // remaining tables are not checked. Only when offline_track, the last table, matches does
         // it return success.
         @Override
         public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
            // Each Column takes a name, a declared type, a NOT NULL flag, a primary key position,
            // a default value and a final flag. The position is 1-based within the primary key and
            // 0 for columns outside it; id is 1 here because track's key is this single column.
            // The null default matches the schema having no DEFAULT clauses.
            Map _columnsTrack = new LinkedHashMap();
            _columnsTrack.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
            // true in the third argument means NOT NULL, so origin must be NOT NULL in the live
            // table. A column created as nullable under the same name would make the comparison
            // fail.
            _columnsTrack.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, 1));
            _columnsTrack.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
            _columnsTrack.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("album_artist", new TableInfo.Column("album_artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, 1));
            _columnsTrack.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, 1));
            _columnsTrack.put("year", new TableInfo.Column("year", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("track_no", new TableInfo.Column("track_no", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("disc_no", new TableInfo.Column("disc_no", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
            _columnsTrack.put("audio_path", new TableInfo.Column("audio_path", "TEXT", false, 0, null, 1));
            _columnsTrack.put("source_uri", new TableInfo.Column("source_uri", "TEXT", false, 0, null, 1));
            _columnsTrack.put("document_id", new TableInfo.Column("document_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("source_name", new TableInfo.Column("source_name", "TEXT", false, 0, null, 1));
            _columnsTrack.put("source_size", new TableInfo.Column("source_size", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("source_mtime", new TableInfo.Column("source_mtime", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("source_mime", new TableInfo.Column("source_mime", "TEXT", false, 0, null, 1));
            _columnsTrack.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, 1));
            _columnsTrack.put("external_library_id", new TableInfo.Column("external_library_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("external_status", new TableInfo.Column("external_status", "TEXT", false, 0, null, 1));
            _columnsTrack.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("remote_id", new TableInfo.Column("remote_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("remote_album_id", new TableInfo.Column("remote_album_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("remote_artist_id", new TableInfo.Column("remote_artist_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("remote_path", new TableInfo.Column("remote_path", "TEXT", false, 0, null, 1));
            _columnsTrack.put("provider_extra", new TableInfo.Column("provider_extra", "TEXT", false, 0, null, 1));
            _columnsTrack.put("content_hash", new TableInfo.Column("content_hash", "TEXT", false, 0, null, 1));
            _columnsTrack.put("codec", new TableInfo.Column("codec", "TEXT", false, 0, null, 1));
            _columnsTrack.put("container", new TableInfo.Column("container", "TEXT", false, 0, null, 1));
            _columnsTrack.put("sample_rate", new TableInfo.Column("sample_rate", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("bit_depth", new TableInfo.Column("bit_depth", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("bitrate", new TableInfo.Column("bitrate", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("channels", new TableInfo.Column("channels", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("lossless", new TableInfo.Column("lossless", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("audio_mime", new TableInfo.Column("audio_mime", "TEXT", false, 0, null, 1));
            _columnsTrack.put("cover_hash", new TableInfo.Column("cover_hash", "TEXT", false, 0, null, 1));
            _columnsTrack.put("cover_url", new TableInfo.Column("cover_url", "TEXT", false, 0, null, 1));
            _columnsTrack.put("sort_title", new TableInfo.Column("sort_title", "TEXT", false, 0, null, 1));
            _columnsTrack.put("sort_artist", new TableInfo.Column("sort_artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("sort_album_artist", new TableInfo.Column("sort_album_artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("sort_album", new TableInfo.Column("sort_album", "TEXT", false, 0, null, 1));
            _columnsTrack.put("compilation", new TableInfo.Column("compilation", "INTEGER", true, 0, null, 1));
            _columnsTrack.put("composer", new TableInfo.Column("composer", "TEXT", false, 0, null, 1));
            // Declared type REAL gives REAL affinity. The four rg_* columns are the only REAL
            // columns in track, and a live column created as TEXT or INTEGER would not match.
            _columnsTrack.put("rg_track_gain", new TableInfo.Column("rg_track_gain", "REAL", false, 0, null, 1));
            _columnsTrack.put("rg_track_peak", new TableInfo.Column("rg_track_peak", "REAL", false, 0, null, 1));
            _columnsTrack.put("rg_album_gain", new TableInfo.Column("rg_album_gain", "REAL", false, 0, null, 1));
            _columnsTrack.put("rg_album_peak", new TableInfo.Column("rg_album_peak", "REAL", false, 0, null, 1));
            _columnsTrack.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 0, null, 1));
            _columnsTrack.put("match_key", new TableInfo.Column("match_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("album_canon", new TableInfo.Column("album_canon", "TEXT", true, 0, null, 1));
            _columnsTrack.put("album_key", new TableInfo.Column("album_key", "TEXT", true, 0, null, 1));
            _columnsTrack.put("album_title_key", new TableInfo.Column("album_title_key", "TEXT", true, 0, null, 1));
            _columnsTrack.put("artist_key", new TableInfo.Column("artist_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("genre_key", new TableInfo.Column("genre_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("composer_key", new TableInfo.Column("composer_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("title_sort", new TableInfo.Column("title_sort", "TEXT", true, 0, null, 1));
            _columnsTrack.put("artist_sort", new TableInfo.Column("artist_sort", "TEXT", true, 0, null, 1));
            _columnsTrack.put("album_sort", new TableInfo.Column("album_sort", "TEXT", true, 0, null, 1));
            _columnsTrack.put("title_letter", new TableInfo.Column("title_letter", "TEXT", true, 0, null, 1));
            _columnsTrack.put("search_text", new TableInfo.Column("search_text", "TEXT", true, 0, null, 1));
            _columnsTrack.put("playable", new TableInfo.Column("playable", "INTEGER", true, 0, null, 1));
            _columnsTrack.put("title_search", new TableInfo.Column("title_search", "TEXT", true, 0, null, 1));
            _columnsTrack.put("artist_album_search", new TableInfo.Column("artist_album_search", "TEXT", true, 0, null, 1));
            _columnsTrack.put("display_title", new TableInfo.Column("display_title", "TEXT", true, 0, null, 1));
            _columnsTrack.put("display_artist", new TableInfo.Column("display_artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("display_album_artist", new TableInfo.Column("display_album_artist", "TEXT", false, 0, null, 1));
            _columnsTrack.put("display_album", new TableInfo.Column("display_album", "TEXT", false, 0, null, 1));
            _columnsTrack.put("display_genre", new TableInfo.Column("display_genre", "TEXT", false, 0, null, 1));
            _columnsTrack.put("display_year", new TableInfo.Column("display_year", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("display_track_no", new TableInfo.Column("display_track_no", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("display_disc_no", new TableInfo.Column("display_disc_no", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("display_composer", new TableInfo.Column("display_composer", "TEXT", false, 0, null, 1));
            _columnsTrack.put("overrides_hash", new TableInfo.Column("overrides_hash", "TEXT", false, 0, null, 1));
            _columnsTrack.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
            _columnsTrack.put("volume_id", new TableInfo.Column("volume_id", "TEXT", false, 0, null, 1));
            _columnsTrack.put("mediastore_id", new TableInfo.Column("mediastore_id", "INTEGER", false, 0, null, 1));
            _columnsTrack.put("media_kind", new TableInfo.Column("media_kind", "TEXT", false, 0, null, 1));
            _columnsTrack.put("folder_path", new TableInfo.Column("folder_path", "TEXT", false, 0, null, 1));
            _columnsTrack.put("folder_key", new TableInfo.Column("folder_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("track_artist_key", new TableInfo.Column("track_artist_key", "TEXT", false, 0, null, 1));
            _columnsTrack.put("track_artist_sort", new TableInfo.Column("track_artist_sort", "TEXT", false, 0, null, 1));
            // Every table in this schema gets an empty foreign-key set, so the live table must
            // declare no foreign keys either. Adding a REFERENCES clause in createAllTables
            // without adding it here would make validation fail.
            Set _foreignKeysTrack = new LinkedHashSet();
            Set _indicesTrack = new LinkedHashSet();
            // Each Index takes a name, a unique flag, the column list and one order per column.
            // The order list must have the same length as the column list: six columns here, six
            // ASC entries.
            _indicesTrack.add(new TableInfo.Index("index_track_album_key_playable_display_disc_no_display_track_no_title_sort_id", false, CollectionsKt.listOf(new String[]{"album_key", "playable", "display_disc_no", "display_track_no", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_album_canon", false, CollectionsKt.listOf("album_canon"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_album_title_key", false, CollectionsKt.listOf("album_title_key"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_server_id", false, CollectionsKt.listOf("server_id"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_external_library_id", false, CollectionsKt.listOf("external_library_id"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_fingerprint", false, CollectionsKt.listOf("fingerprint"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_user_key_playable", false, CollectionsKt.listOf(new String[]{"user_key", "playable"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_title_sort_id", false, CollectionsKt.listOf(new String[]{"playable", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_artist_sort_album_sort_display_disc_no_display_track_no_title_sort_id", false, CollectionsKt.listOf(new String[]{"playable", "artist_sort", "album_sort", "display_disc_no", "display_track_no", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_album_sort_display_disc_no_display_track_no_title_sort_id", false, CollectionsKt.listOf(new String[]{"playable", "album_sort", "display_disc_no", "display_track_no", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC", "ASC", "ASC"})));
            // This is the one track index whose orders are not all ASC. The DESC in the middle
            // position must match added_at DESC in the CREATE INDEX statement.
            _indicesTrack.add(new TableInfo.Index("index_track_playable_added_at_id", false, CollectionsKt.listOf(new String[]{"playable", "added_at", "id"}), CollectionsKt.listOf(new String[]{"ASC", "DESC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_title_letter_title_sort_id", false, CollectionsKt.listOf(new String[]{"playable", "title_letter", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_genre_key_playable_title_sort_id", false, CollectionsKt.listOf(new String[]{"genre_key", "playable", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_artist_key_playable_title_sort_id", false, CollectionsKt.listOf(new String[]{"artist_key", "playable", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_lossless_playable_title_sort_id_bit_depth_sample_rate", false, CollectionsKt.listOf(new String[]{"lossless", "playable", "title_sort", "id", "bit_depth", "sample_rate"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_search_text_title_search_artist_album_search_title_sort_id", false, CollectionsKt.listOf(new String[]{"playable", "search_text", "title_search", "artist_album_search", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_match_key", false, CollectionsKt.listOf("match_key"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_composer_key", false, CollectionsKt.listOf("composer_key"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_volume_id", false, CollectionsKt.listOf("volume_id"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_mediastore_id", false, CollectionsKt.listOf("mediastore_id"), CollectionsKt.listOf("ASC")));
            _indicesTrack.add(new TableInfo.Index("index_track_external_library_id_folder_key_media_kind", false, CollectionsKt.listOf(new String[]{"external_library_id", "folder_key", "media_kind"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_track_artist_key_playable_title_sort_id", false, CollectionsKt.listOf(new String[]{"track_artist_key", "playable", "title_sort", "id"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
            _indicesTrack.add(new TableInfo.Index("index_track_playable_track_artist_sort_track_artist_key_album_canon", false, CollectionsKt.listOf(new String[]{"playable", "track_artist_sort", "track_artist_key", "album_canon"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
            // The expected track description combines the 84 columns, the empty foreign-key set
            // and 23 indexes, matching the CREATE TABLE statement and the CREATE INDEX statements
            // for track.
            TableInfo _infoTrack = new TableInfo("track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
            // The companion is fetched once and reused for all 30 reads below.
            TableInfo.Companion tableInfoCompanion = TableInfo.Companion;
            // Reads the live table's columns, foreign keys and indexes through the connection. A
            // missing table reads back with no columns, so it also fails the comparison below.
            TableInfo _existingTrack = tableInfoCompanion.read(connection, "track");
            // TableInfo equality compares the table name, the columns (name, type affinity,
            // nullability and primary key position), the foreign keys and the indexes (columns,
            // uniqueness and order). A difference in any of these fails the check.
            if (!_infoTrack.equals(_existingTrack)) {
               // The failure message has the form "table(entity class).\n Expected:\n…\n
               // Found:\n…", with both TableInfo values printed. It returns immediately, so a
               // mismatch here also hides any problems in later tables.
               return new RoomOpenDelegate.ValidationResult(false, "track(com.jalvirix.librarydb.db.TrackEntity).\n Expected:\n" + _infoTrack + "\n Found:\n" + _existingTrack);
            } else {
               // track_user passed the check only if track matched, because each table's check
               // sits in the else branch of the one before. The nesting gets one level deeper for
               // each of the 30 tables.
               Map _columnsTrackUser = new LinkedHashMap();
               _columnsTrackUser.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 1, null, 1));
               _columnsTrackUser.put("rating", new TableInfo.Column("rating", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("play_count", new TableInfo.Column("play_count", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("last_played_at", new TableInfo.Column("last_played_at", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("skip_count", new TableInfo.Column("skip_count", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("last_skipped_at", new TableInfo.Column("last_skipped_at", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
               _columnsTrackUser.put("origin_kind", new TableInfo.Column("origin_kind", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("match_key", new TableInfo.Column("match_key", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, 1));
               _columnsTrackUser.put("title_override", new TableInfo.Column("title_override", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("artist_override", new TableInfo.Column("artist_override", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("album_artist_override", new TableInfo.Column("album_artist_override", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("album_override", new TableInfo.Column("album_override", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("genre_override", new TableInfo.Column("genre_override", "TEXT", false, 0, null, 1));
               _columnsTrackUser.put("year_override", new TableInfo.Column("year_override", "INTEGER", false, 0, null, 1));
               _columnsTrackUser.put("track_no_override", new TableInfo.Column("track_no_override", "INTEGER", false, 0, null, 1));
               _columnsTrackUser.put("disc_no_override", new TableInfo.Column("disc_no_override", "INTEGER", false, 0, null, 1));
               _columnsTrackUser.put("composer_override", new TableInfo.Column("composer_override", "TEXT", false, 0, null, 1));
               Set _foreignKeysTrackUser = new LinkedHashSet();
               Set _indicesTrackUser = new LinkedHashSet();
               // The five track_user indexes are all non-unique and single-direction ASC.
               // play_count with last_played_at is the only composite one among them.
               _indicesTrackUser.add(new TableInfo.Index("index_track_user_match_key", false, CollectionsKt.listOf("match_key"), CollectionsKt.listOf("ASC")));
               _indicesTrackUser.add(new TableInfo.Index("index_track_user_rating", false, CollectionsKt.listOf("rating"), CollectionsKt.listOf("ASC")));
               _indicesTrackUser.add(new TableInfo.Index("index_track_user_play_count_last_played_at", false, CollectionsKt.listOf(new String[]{"play_count", "last_played_at"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})));
               _indicesTrackUser.add(new TableInfo.Index("index_track_user_last_played_at", false, CollectionsKt.listOf("last_played_at"), CollectionsKt.listOf("ASC")));
               _indicesTrackUser.add(new TableInfo.Index("index_track_user_favorite", false, CollectionsKt.listOf("favorite"), CollectionsKt.listOf("ASC")));
               TableInfo _infoTrackUser = new TableInfo("track_user", _columnsTrackUser, _foreignKeysTrackUser, _indicesTrackUser);
               TableInfo _existingTrackUser = tableInfoCompanion.read(connection, "track_user");
               if (!_infoTrackUser.equals(_existingTrackUser)) {
                  return new RoomOpenDelegate.ValidationResult(false, "track_user(com.jalvirix.librarydb.db.TrackUserEntity).\n Expected:\n" + _infoTrackUser + "\n Found:\n" + _existingTrackUser);
               } else {
                  // lyrics has three columns and no indexes. user_key, at position 1, is its
                  // entire primary key.
                  Map _columnsLyrics = new LinkedHashMap();
                  _columnsLyrics.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 1, null, 1));
                  _columnsLyrics.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
                  _columnsLyrics.put("user_edited", new TableInfo.Column("user_edited", "INTEGER", true, 0, null, 1));
                  Set _foreignKeysLyrics = new LinkedHashSet();
                  Set _indicesLyrics = new LinkedHashSet();
                  TableInfo _infoLyrics = new TableInfo("lyrics", _columnsLyrics, _foreignKeysLyrics, _indicesLyrics);
                  TableInfo _existingLyrics = tableInfoCompanion.read(connection, "lyrics");
                  if (!_infoLyrics.equals(_existingLyrics)) {
                     return new RoomOpenDelegate.ValidationResult(false, "lyrics(com.jalvirix.librarydb.db.LyricsEntity).\n Expected:\n" + _infoLyrics + "\n Found:\n" + _existingLyrics);
                  } else {
                     // album has 16 columns, of which year, cover_track_id, first_added_at, genre,
                     // genre_sort and last_added_at are the six nullable ones.
                     Map _columnsAlbum = new LinkedHashMap();
                     _columnsAlbum.put("album_key", new TableInfo.Column("album_key", "TEXT", true, 1, null, 1));
                     _columnsAlbum.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("title_key", new TableInfo.Column("title_key", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("display_artist", new TableInfo.Column("display_artist", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("multiple_artists", new TableInfo.Column("multiple_artists", "INTEGER", true, 0, null, 1));
                     _columnsAlbum.put("year", new TableInfo.Column("year", "INTEGER", false, 0, null, 1));
                     _columnsAlbum.put("track_count", new TableInfo.Column("track_count", "INTEGER", true, 0, null, 1));
                     _columnsAlbum.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", true, 0, null, 1));
                     _columnsAlbum.put("cover_track_id", new TableInfo.Column("cover_track_id", "TEXT", false, 0, null, 1));
                     _columnsAlbum.put("artist_sort", new TableInfo.Column("artist_sort", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("title_sort", new TableInfo.Column("title_sort", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("title_letter", new TableInfo.Column("title_letter", "TEXT", true, 0, null, 1));
                     _columnsAlbum.put("first_added_at", new TableInfo.Column("first_added_at", "INTEGER", false, 0, null, 1));
                     _columnsAlbum.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, 1));
                     _columnsAlbum.put("genre_sort", new TableInfo.Column("genre_sort", "TEXT", false, 0, null, 1));
                     _columnsAlbum.put("last_added_at", new TableInfo.Column("last_added_at", "INTEGER", false, 0, null, 1));
                     Set _foreignKeysAlbum = new LinkedHashSet();
                     Set _indicesAlbum = new LinkedHashSet();
                     _indicesAlbum.add(new TableInfo.Index("index_album_title_sort_artist_sort_album_key", false, CollectionsKt.listOf(new String[]{"title_sort", "artist_sort", "album_key"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
                     _indicesAlbum.add(new TableInfo.Index("index_album_artist_sort_title_sort_album_key", false, CollectionsKt.listOf(new String[]{"artist_sort", "title_sort", "album_key"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
                     _indicesAlbum.add(new TableInfo.Index("index_album_title_letter", false, CollectionsKt.listOf("title_letter"), CollectionsKt.listOf("ASC")));
                     _indicesAlbum.add(new TableInfo.Index("index_album_title_key", false, CollectionsKt.listOf("title_key"), CollectionsKt.listOf("ASC")));
                     _indicesAlbum.add(new TableInfo.Index("index_album_genre_sort_title_sort_artist_sort_album_key", false, CollectionsKt.listOf(new String[]{"genre_sort", "title_sort", "artist_sort", "album_key"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC", "ASC"})));
                     // The orders list DESC, ASC, ASC, ASC must match last_added_at DESC in CREATE
                     // INDEX. Validation compares order per column, not only the column names.
                     _indicesAlbum.add(new TableInfo.Index("index_album_last_added_at_title_sort_artist_sort_album_key", false, CollectionsKt.listOf(new String[]{"last_added_at", "title_sort", "artist_sort", "album_key"}), CollectionsKt.listOf(new String[]{"DESC", "ASC", "ASC", "ASC"})));
                     TableInfo _infoAlbum = new TableInfo("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
                     TableInfo _existingAlbum = tableInfoCompanion.read(connection, "album");
                     if (!_infoAlbum.equals(_existingAlbum)) {
                        return new RoomOpenDelegate.ValidationResult(false, "album(com.jalvirix.librarydb.db.AlbumEntity).\n Expected:\n" + _infoAlbum + "\n Found:\n" + _existingAlbum);
                     } else {
                        // album_canon_member is the first composite primary key checked. album_key
                        // has position 1 and album_canon has position 2, mirroring PRIMARY
                        // KEY(album_key, album_canon). Swapping the positions would describe a
                        // different key and fail the comparison.
                        Map _columnsAlbumCanonMember = new LinkedHashMap();
                        _columnsAlbumCanonMember.put("album_key", new TableInfo.Column("album_key", "TEXT", true, 1, null, 1));
                        _columnsAlbumCanonMember.put("album_canon", new TableInfo.Column("album_canon", "TEXT", true, 2, null, 1));
                        Set _foreignKeysAlbumCanonMember = new LinkedHashSet();
                        Set _indicesAlbumCanonMember = new LinkedHashSet();
                        _indicesAlbumCanonMember.add(new TableInfo.Index("index_album_canon_member_album_canon", false, CollectionsKt.listOf("album_canon"), CollectionsKt.listOf("ASC")));
                        TableInfo _infoAlbumCanonMember = new TableInfo("album_canon_member", _columnsAlbumCanonMember, _foreignKeysAlbumCanonMember, _indicesAlbumCanonMember);
                        TableInfo _existingAlbumCanonMember = tableInfoCompanion.read(connection, "album_canon_member");
                        if (!_infoAlbumCanonMember.equals(_existingAlbumCanonMember)) {
                           return new RoomOpenDelegate.ValidationResult(false, "album_canon_member(com.jalvirix.librarydb.db.AlbumCanonMemberEntity).\n Expected:\n" + _infoAlbumCanonMember + "\n Found:\n" + _existingAlbumCanonMember);
                        } else {
                           // artist has six columns, all NOT NULL, with artist_key at primary key
                           // position 1.
                           Map _columnsArtist = new LinkedHashMap();
                           _columnsArtist.put("artist_key", new TableInfo.Column("artist_key", "TEXT", true, 1, null, 1));
                           _columnsArtist.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                           _columnsArtist.put("artist_sort", new TableInfo.Column("artist_sort", "TEXT", true, 0, null, 1));
                           _columnsArtist.put("letter", new TableInfo.Column("letter", "TEXT", true, 0, null, 1));
                           _columnsArtist.put("track_count", new TableInfo.Column("track_count", "INTEGER", true, 0, null, 1));
                           _columnsArtist.put("album_count", new TableInfo.Column("album_count", "INTEGER", true, 0, null, 1));
                           Set _foreignKeysArtist = new LinkedHashSet();
                           Set _indicesArtist = new LinkedHashSet();
                           _indicesArtist.add(new TableInfo.Index("index_artist_artist_sort_artist_key", false, CollectionsKt.listOf(new String[]{"artist_sort", "artist_key"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})));
                           _indicesArtist.add(new TableInfo.Index("index_artist_letter", false, CollectionsKt.listOf("letter"), CollectionsKt.listOf("ASC")));
                           TableInfo _infoArtist = new TableInfo("artist", _columnsArtist, _foreignKeysArtist, _indicesArtist);
                           TableInfo _existingArtist = tableInfoCompanion.read(connection, "artist");
                           if (!_infoArtist.equals(_existingArtist)) {
                              return new RoomOpenDelegate.ValidationResult(false, "artist(com.jalvirix.librarydb.db.ArtistEntity).\n Expected:\n" + _infoArtist + "\n Found:\n" + _existingArtist);
                           } else {
                              // artist_album repeats the composite-key pattern: artist_key at
                              // position 1 and album_canon at position 2, plus a single index on
                              // album_canon.
                              Map _columnsArtistAlbum = new LinkedHashMap();
                              _columnsArtistAlbum.put("artist_key", new TableInfo.Column("artist_key", "TEXT", true, 1, null, 1));
                              _columnsArtistAlbum.put("album_canon", new TableInfo.Column("album_canon", "TEXT", true, 2, null, 1));
                              Set _foreignKeysArtistAlbum = new LinkedHashSet();
                              Set _indicesArtistAlbum = new LinkedHashSet();
                              _indicesArtistAlbum.add(new TableInfo.Index("index_artist_album_album_canon", false, CollectionsKt.listOf("album_canon"), CollectionsKt.listOf("ASC")));
                              TableInfo _infoArtistAlbum = new TableInfo("artist_album", _columnsArtistAlbum, _foreignKeysArtistAlbum, _indicesArtistAlbum);
                              TableInfo _existingArtistAlbum = tableInfoCompanion.read(connection, "artist_album");
                              if (!_infoArtistAlbum.equals(_existingArtistAlbum)) {
                                 return new RoomOpenDelegate.ValidationResult(false, "artist_album(com.jalvirix.librarydb.db.ArtistAlbumEntity).\n Expected:\n" + _infoArtistAlbum + "\n Found:\n" + _existingArtistAlbum);
                              } else {
                                 // genre is checked with an empty index set, so the live genre
                                 // table must carry no indexes. An index added to the file but not
                                 // listed here would fail validation.
                                 Map _columnsGenre = new LinkedHashMap();
                                 _columnsGenre.put("genre_key", new TableInfo.Column("genre_key", "TEXT", true, 1, null, 1));
                                 _columnsGenre.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, 1));
                                 _columnsGenre.put("track_count", new TableInfo.Column("track_count", "INTEGER", true, 0, null, 1));
                                 Set _foreignKeysGenre = new LinkedHashSet();
                                 Set _indicesGenre = new LinkedHashSet();
                                 TableInfo _infoGenre = new TableInfo("genre", _columnsGenre, _foreignKeysGenre, _indicesGenre);
                                 TableInfo _existingGenre = tableInfoCompanion.read(connection, "genre");
                                 if (!_infoGenre.equals(_existingGenre)) {
                                    return new RoomOpenDelegate.ValidationResult(false, "genre(com.jalvirix.librarydb.db.GenreEntity).\n Expected:\n" + _infoGenre + "\n Found:\n" + _existingGenre);
                                 } else {
                                    // playlist's primary key is the single id column, and its two
                                    // indexes cover server_id and kind.
                                    Map _columnsPlaylist = new LinkedHashMap();
                                    _columnsPlaylist.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                    _columnsPlaylist.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, 1));
                                    _columnsPlaylist.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                                    _columnsPlaylist.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
                                    _columnsPlaylist.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                                    _columnsPlaylist.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                                    Set _foreignKeysPlaylist = new LinkedHashSet();
                                    Set _indicesPlaylist = new LinkedHashSet();
                                    _indicesPlaylist.add(new TableInfo.Index("index_playlist_server_id", false, CollectionsKt.listOf("server_id"), CollectionsKt.listOf("ASC")));
                                    _indicesPlaylist.add(new TableInfo.Index("index_playlist_kind", false, CollectionsKt.listOf("kind"), CollectionsKt.listOf("ASC")));
                                    TableInfo _infoPlaylist = new TableInfo("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
                                    TableInfo _existingPlaylist = tableInfoCompanion.read(connection, "playlist");
                                    if (!_infoPlaylist.equals(_existingPlaylist)) {
                                       return new RoomOpenDelegate.ValidationResult(false, "playlist(com.jalvirix.librarydb.db.PlaylistEntity).\n Expected:\n" + _infoPlaylist + "\n Found:\n" + _existingPlaylist);
                                    } else {
                                       Map _columnsPlaylistItem = new LinkedHashMap();
                                       _columnsPlaylistItem.put("playlist_id", new TableInfo.Column("playlist_id", "TEXT", true, 1, null, 1));
                                       // position is an INTEGER at primary key position 2, after
                                       // playlist_id at position 1. user_key has position 0, so it
                                       // is not part of the key and may repeat within a playlist.
                                       _columnsPlaylistItem.put("position", new TableInfo.Column("position", "INTEGER", true, 2, null, 1));
                                       _columnsPlaylistItem.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 0, null, 1));
                                       Set _foreignKeysPlaylistItem = new LinkedHashSet();
                                       Set _indicesPlaylistItem = new LinkedHashSet();
                                       _indicesPlaylistItem.add(new TableInfo.Index("index_playlist_item_user_key", false, CollectionsKt.listOf("user_key"), CollectionsKt.listOf("ASC")));
                                       TableInfo _infoPlaylistItem = new TableInfo("playlist_item", _columnsPlaylistItem, _foreignKeysPlaylistItem, _indicesPlaylistItem);
                                       TableInfo _existingPlaylistItem = tableInfoCompanion.read(connection, "playlist_item");
                                       if (!_infoPlaylistItem.equals(_existingPlaylistItem)) {
                                          return new RoomOpenDelegate.ValidationResult(false, "playlist_item(com.jalvirix.librarydb.db.PlaylistItemEntity).\n Expected:\n" + _infoPlaylistItem + "\n Found:\n" + _existingPlaylistItem);
                                       } else {
                                          // imported_playlist_file is keyed by source_key alone,
                                          // and only imported_at is NOT NULL besides the key.
                                          Map _columnsImportedPlaylistFile = new LinkedHashMap();
                                          _columnsImportedPlaylistFile.put("source_key", new TableInfo.Column("source_key", "TEXT", true, 1, null, 1));
                                          _columnsImportedPlaylistFile.put("playlist_id", new TableInfo.Column("playlist_id", "TEXT", false, 0, null, 1));
                                          _columnsImportedPlaylistFile.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                                          _columnsImportedPlaylistFile.put("imported_at", new TableInfo.Column("imported_at", "INTEGER", true, 0, null, 1));
                                          _columnsImportedPlaylistFile.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                          Set _foreignKeysImportedPlaylistFile = new LinkedHashSet();
                                          Set _indicesImportedPlaylistFile = new LinkedHashSet();
                                          TableInfo _infoImportedPlaylistFile = new TableInfo("imported_playlist_file", _columnsImportedPlaylistFile, _foreignKeysImportedPlaylistFile, _indicesImportedPlaylistFile);
                                          TableInfo _existingImportedPlaylistFile = tableInfoCompanion.read(connection, "imported_playlist_file");
                                          if (!_infoImportedPlaylistFile.equals(_existingImportedPlaylistFile)) {
                                             return new RoomOpenDelegate.ValidationResult(false, "imported_playlist_file(com.jalvirix.librarydb.db.ImportedPlaylistFileEntity).\n Expected:\n" + _infoImportedPlaylistFile + "\n Found:\n" + _existingImportedPlaylistFile);
                                          } else {
                                             // external_library has nine columns and no indexes
                                             // beyond its primary key on id.
                                             Map _columnsExternalLibrary = new LinkedHashMap();
                                             _columnsExternalLibrary.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                             _columnsExternalLibrary.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                                             _columnsExternalLibrary.put("tree_uri", new TableInfo.Column("tree_uri", "TEXT", true, 0, null, 1));
                                             _columnsExternalLibrary.put("last_scan_at", new TableInfo.Column("last_scan_at", "INTEGER", true, 0, null, 1));
                                             _columnsExternalLibrary.put("track_count", new TableInfo.Column("track_count", "INTEGER", true, 0, null, 1));
                                             _columnsExternalLibrary.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
                                             _columnsExternalLibrary.put("allow_delete", new TableInfo.Column("allow_delete", "INTEGER", true, 0, null, 1));
                                             _columnsExternalLibrary.put("auto_rescan", new TableInfo.Column("auto_rescan", "INTEGER", true, 0, null, 1));
                                             _columnsExternalLibrary.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                             Set _foreignKeysExternalLibrary = new LinkedHashSet();
                                             Set _indicesExternalLibrary = new LinkedHashSet();
                                             TableInfo _infoExternalLibrary = new TableInfo("external_library", _columnsExternalLibrary, _foreignKeysExternalLibrary, _indicesExternalLibrary);
                                             TableInfo _existingExternalLibrary = tableInfoCompanion.read(connection, "external_library");
                                             if (!_infoExternalLibrary.equals(_existingExternalLibrary)) {
                                                return new RoomOpenDelegate.ValidationResult(false, "external_library(com.jalvirix.librarydb.db.ExternalLibraryEntity).\n Expected:\n" + _infoExternalLibrary + "\n Found:\n" + _existingExternalLibrary);
                                             } else {
                                                // server is keyed by id, with provider and
                                                // created_at NOT NULL and the other three columns
                                                // nullable.
                                                Map _columnsServer = new LinkedHashMap();
                                                _columnsServer.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                _columnsServer.put("provider", new TableInfo.Column("provider", "TEXT", true, 0, null, 1));
                                                _columnsServer.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                                                _columnsServer.put("base_url", new TableInfo.Column("base_url", "TEXT", false, 0, null, 1));
                                                _columnsServer.put("config_json", new TableInfo.Column("config_json", "TEXT", false, 0, null, 1));
                                                _columnsServer.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                                                Set _foreignKeysServer = new LinkedHashSet();
                                                Set _indicesServer = new LinkedHashSet();
                                                TableInfo _infoServer = new TableInfo("server", _columnsServer, _foreignKeysServer, _indicesServer);
                                                TableInfo _existingServer = tableInfoCompanion.read(connection, "server");
                                                if (!_infoServer.equals(_existingServer)) {
                                                   return new RoomOpenDelegate.ValidationResult(false, "server(com.jalvirix.librarydb.db.ServerEntity).\n Expected:\n" + _infoServer + "\n Found:\n" + _existingServer);
                                                } else {
                                                   // sync_state has server_id at position 1 as its only
                                                   // key column, so there is at most one row per
                                                   // server.
                                                   Map _columnsSyncState = new LinkedHashMap();
                                                   _columnsSyncState.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, 1));
                                                   _columnsSyncState.put("last_sync_at", new TableInfo.Column("last_sync_at", "INTEGER", true, 0, null, 1));
                                                   _columnsSyncState.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, 1));
                                                   _columnsSyncState.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, 1));
                                                   _columnsSyncState.put("track_count", new TableInfo.Column("track_count", "INTEGER", true, 0, null, 1));
                                                   _columnsSyncState.put("playlist_count", new TableInfo.Column("playlist_count", "INTEGER", true, 0, null, 1));
                                                   Set _foreignKeysSyncState = new LinkedHashSet();
                                                   Set _indicesSyncState = new LinkedHashSet();
                                                   TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
                                                   TableInfo _existingSyncState = tableInfoCompanion.read(connection, "sync_state");
                                                   if (!_infoSyncState.equals(_existingSyncState)) {
                                                      return new RoomOpenDelegate.ValidationResult(false, "sync_state(com.jalvirix.librarydb.db.SyncStateEntity).\n Expected:\n" + _infoSyncState + "\n Found:\n" + _existingSyncState);
                                                   } else {
                                                      // artwork is keyed by hash. width and height are
                                                      // nullable INTEGER columns, and there are no other
                                                      // indexes.
                                                      Map _columnsArtwork = new LinkedHashMap();
                                                      _columnsArtwork.put("hash", new TableInfo.Column("hash", "TEXT", true, 1, null, 1));
                                                      _columnsArtwork.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, 1));
                                                      _columnsArtwork.put("mime", new TableInfo.Column("mime", "TEXT", false, 0, null, 1));
                                                      _columnsArtwork.put("width", new TableInfo.Column("width", "INTEGER", false, 0, null, 1));
                                                      _columnsArtwork.put("height", new TableInfo.Column("height", "INTEGER", false, 0, null, 1));
                                                      Set _foreignKeysArtwork = new LinkedHashSet();
                                                      Set _indicesArtwork = new LinkedHashSet();
                                                      TableInfo _infoArtwork = new TableInfo("artwork", _columnsArtwork, _foreignKeysArtwork, _indicesArtwork);
                                                      TableInfo _existingArtwork = tableInfoCompanion.read(connection, "artwork");
                                                      if (!_infoArtwork.equals(_existingArtwork)) {
                                                         return new RoomOpenDelegate.ValidationResult(false, "artwork(com.jalvirix.librarydb.db.ArtworkEntity).\n Expected:\n" + _infoArtwork + "\n Found:\n" + _existingArtwork);
                                                      } else {
                                                         // play_event's id is INTEGER at position 1.
                                                         // AUTOINCREMENT is not part of the column
                                                         // description here, so this check does not look at
                                                         // it.
                                                         Map _columnsPlayEvent = new LinkedHashMap();
                                                         _columnsPlayEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                         _columnsPlayEvent.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 0, null, 1));
                                                         _columnsPlayEvent.put("track_id", new TableInfo.Column("track_id", "TEXT", false, 0, null, 1));
                                                         _columnsPlayEvent.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, null, 1));
                                                         _columnsPlayEvent.put("listened_ms", new TableInfo.Column("listened_ms", "INTEGER", true, 0, null, 1));
                                                         _columnsPlayEvent.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, 1));
                                                         _columnsPlayEvent.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, 1));
                                                         _columnsPlayEvent.put("skipped", new TableInfo.Column("skipped", "INTEGER", true, 0, null, 1));
                                                         _columnsPlayEvent.put("context", new TableInfo.Column("context", "TEXT", false, 0, null, 1));
                                                         Set _foreignKeysPlayEvent = new LinkedHashSet();
                                                         Set _indicesPlayEvent = new LinkedHashSet();
                                                         _indicesPlayEvent.add(new TableInfo.Index("index_play_event_user_key_started_at", false, CollectionsKt.listOf(new String[]{"user_key", "started_at"}), CollectionsKt.listOf(new String[]{"ASC", "ASC"})));
                                                         _indicesPlayEvent.add(new TableInfo.Index("index_play_event_started_at", false, CollectionsKt.listOf("started_at"), CollectionsKt.listOf("ASC")));
                                                         TableInfo _infoPlayEvent = new TableInfo("play_event", _columnsPlayEvent, _foreignKeysPlayEvent, _indicesPlayEvent);
                                                         TableInfo _existingPlayEvent = tableInfoCompanion.read(connection, "play_event");
                                                         if (!_infoPlayEvent.equals(_existingPlayEvent)) {
                                                            return new RoomOpenDelegate.ValidationResult(false, "play_event(com.jalvirix.librarydb.db.PlayEventEntity).\n Expected:\n" + _infoPlayEvent + "\n Found:\n" + _existingPlayEvent);
                                                         } else {
                                                            // pending_op has ten columns. id is an INTEGER at
                                                            // position 1, and replace_key is the last column and
                                                            // nullable.
                                                            Map _columnsPendingOp = new LinkedHashMap();
                                                            _columnsPendingOp.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                            _columnsPendingOp.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 0, null, 1));
                                                            _columnsPendingOp.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, 1));
                                                            _columnsPendingOp.put("remote_id", new TableInfo.Column("remote_id", "TEXT", true, 0, null, 1));
                                                            _columnsPendingOp.put("payload", new TableInfo.Column("payload", "TEXT", false, 0, null, 1));
                                                            _columnsPendingOp.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                                                            _columnsPendingOp.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, 1));
                                                            _columnsPendingOp.put("next_attempt_at", new TableInfo.Column("next_attempt_at", "INTEGER", true, 0, null, 1));
                                                            _columnsPendingOp.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, 1));
                                                            _columnsPendingOp.put("replace_key", new TableInfo.Column("replace_key", "TEXT", false, 0, null, 1));
                                                            Set _foreignKeysPendingOp = new LinkedHashSet();
                                                            Set _indicesPendingOp = new LinkedHashSet();
                                                            // true is the unique flag, and this is the only
                                                            // Index in the whole method that passes it. The live
                                                            // index must be UNIQUE for the check to pass.
                                                            _indicesPendingOp.add(new TableInfo.Index("index_pending_op_replace_key", true, CollectionsKt.listOf("replace_key"), CollectionsKt.listOf("ASC")));
                                                            _indicesPendingOp.add(new TableInfo.Index("index_pending_op_server_id", false, CollectionsKt.listOf("server_id"), CollectionsKt.listOf("ASC")));
                                                            _indicesPendingOp.add(new TableInfo.Index("index_pending_op_next_attempt_at", false, CollectionsKt.listOf("next_attempt_at"), CollectionsKt.listOf("ASC")));
                                                            TableInfo _infoPendingOp = new TableInfo("pending_op", _columnsPendingOp, _foreignKeysPendingOp, _indicesPendingOp);
                                                            TableInfo _existingPendingOp = tableInfoCompanion.read(connection, "pending_op");
                                                            if (!_infoPendingOp.equals(_existingPendingOp)) {
                                                               return new RoomOpenDelegate.ValidationResult(false, "pending_op(com.jalvirix.librarydb.db.PendingOpEntity).\n Expected:\n" + _infoPendingOp + "\n Found:\n" + _existingPendingOp);
                                                            } else {
                                                               // remote_track_staging uses server_id at position 1
                                                               // and id at position 2 as its key. server_rating and
                                                               // user_key are nullable.
                                                               Map _columnsRemoteTrackStaging = new LinkedHashMap();
                                                               _columnsRemoteTrackStaging.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, 1));
                                                               _columnsRemoteTrackStaging.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, 1));
                                                               _columnsRemoteTrackStaging.put("content_hash", new TableInfo.Column("content_hash", "TEXT", true, 0, null, 1));
                                                               _columnsRemoteTrackStaging.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, 1));
                                                               _columnsRemoteTrackStaging.put("server_rating", new TableInfo.Column("server_rating", "INTEGER", false, 0, null, 1));
                                                               _columnsRemoteTrackStaging.put("user_key", new TableInfo.Column("user_key", "TEXT", false, 0, null, 1));
                                                               Set _foreignKeysRemoteTrackStaging = new LinkedHashSet();
                                                               Set _indicesRemoteTrackStaging = new LinkedHashSet();
                                                               TableInfo _infoRemoteTrackStaging = new TableInfo("remote_track_staging", _columnsRemoteTrackStaging, _foreignKeysRemoteTrackStaging, _indicesRemoteTrackStaging);
                                                               TableInfo _existingRemoteTrackStaging = tableInfoCompanion.read(connection, "remote_track_staging");
                                                               if (!_infoRemoteTrackStaging.equals(_existingRemoteTrackStaging)) {
                                                                  return new RoomOpenDelegate.ValidationResult(false, "remote_track_staging(com.jalvirix.librarydb.db.RemoteTrackStagingEntity).\n Expected:\n" + _infoRemoteTrackStaging + "\n Found:\n" + _existingRemoteTrackStaging);
                                                               } else {
                                                                  // remote_track_ready is described by the same 84
                                                                  // Column entries as track, value for value, but with
                                                                  // a single index. A column change to track that
                                                                  // should also apply here has to be made in both
                                                                  // CREATE statements and both column maps.
                                                                  Map _columnsRemoteTrackReady = new LinkedHashMap();
                                                                  _columnsRemoteTrackReady.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                  _columnsRemoteTrackReady.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("artist", new TableInfo.Column("artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album_artist", new TableInfo.Column("album_artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("year", new TableInfo.Column("year", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("track_no", new TableInfo.Column("track_no", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("disc_no", new TableInfo.Column("disc_no", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("audio_path", new TableInfo.Column("audio_path", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("source_uri", new TableInfo.Column("source_uri", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("document_id", new TableInfo.Column("document_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("source_name", new TableInfo.Column("source_name", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("source_size", new TableInfo.Column("source_size", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("source_mtime", new TableInfo.Column("source_mtime", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("source_mime", new TableInfo.Column("source_mime", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("external_library_id", new TableInfo.Column("external_library_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("external_status", new TableInfo.Column("external_status", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("server_id", new TableInfo.Column("server_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("remote_id", new TableInfo.Column("remote_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("remote_album_id", new TableInfo.Column("remote_album_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("remote_artist_id", new TableInfo.Column("remote_artist_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("remote_path", new TableInfo.Column("remote_path", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("provider_extra", new TableInfo.Column("provider_extra", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("content_hash", new TableInfo.Column("content_hash", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("codec", new TableInfo.Column("codec", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("container", new TableInfo.Column("container", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("sample_rate", new TableInfo.Column("sample_rate", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("bit_depth", new TableInfo.Column("bit_depth", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("bitrate", new TableInfo.Column("bitrate", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("channels", new TableInfo.Column("channels", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("lossless", new TableInfo.Column("lossless", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("audio_mime", new TableInfo.Column("audio_mime", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("cover_hash", new TableInfo.Column("cover_hash", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("cover_url", new TableInfo.Column("cover_url", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("sort_title", new TableInfo.Column("sort_title", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("sort_artist", new TableInfo.Column("sort_artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("sort_album_artist", new TableInfo.Column("sort_album_artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("sort_album", new TableInfo.Column("sort_album", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("compilation", new TableInfo.Column("compilation", "INTEGER", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("composer", new TableInfo.Column("composer", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("rg_track_gain", new TableInfo.Column("rg_track_gain", "REAL", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("rg_track_peak", new TableInfo.Column("rg_track_peak", "REAL", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("rg_album_gain", new TableInfo.Column("rg_album_gain", "REAL", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("rg_album_peak", new TableInfo.Column("rg_album_peak", "REAL", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("user_key", new TableInfo.Column("user_key", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("match_key", new TableInfo.Column("match_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album_canon", new TableInfo.Column("album_canon", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album_key", new TableInfo.Column("album_key", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album_title_key", new TableInfo.Column("album_title_key", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("artist_key", new TableInfo.Column("artist_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("genre_key", new TableInfo.Column("genre_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("composer_key", new TableInfo.Column("composer_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("title_sort", new TableInfo.Column("title_sort", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("artist_sort", new TableInfo.Column("artist_sort", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("album_sort", new TableInfo.Column("album_sort", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("title_letter", new TableInfo.Column("title_letter", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("search_text", new TableInfo.Column("search_text", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("playable", new TableInfo.Column("playable", "INTEGER", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("title_search", new TableInfo.Column("title_search", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("artist_album_search", new TableInfo.Column("artist_album_search", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_title", new TableInfo.Column("display_title", "TEXT", true, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_artist", new TableInfo.Column("display_artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_album_artist", new TableInfo.Column("display_album_artist", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_album", new TableInfo.Column("display_album", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_genre", new TableInfo.Column("display_genre", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_year", new TableInfo.Column("display_year", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_track_no", new TableInfo.Column("display_track_no", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_disc_no", new TableInfo.Column("display_disc_no", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("display_composer", new TableInfo.Column("display_composer", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("overrides_hash", new TableInfo.Column("overrides_hash", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("volume_id", new TableInfo.Column("volume_id", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("mediastore_id", new TableInfo.Column("mediastore_id", "INTEGER", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("media_kind", new TableInfo.Column("media_kind", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("folder_path", new TableInfo.Column("folder_path", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("folder_key", new TableInfo.Column("folder_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("track_artist_key", new TableInfo.Column("track_artist_key", "TEXT", false, 0, null, 1));
                                                                  _columnsRemoteTrackReady.put("track_artist_sort", new TableInfo.Column("track_artist_sort", "TEXT", false, 0, null, 1));
                                                                  Set _foreignKeysRemoteTrackReady = new LinkedHashSet();
                                                                  Set _indicesRemoteTrackReady = new LinkedHashSet();
                                                                  _indicesRemoteTrackReady.add(new TableInfo.Index("index_remote_track_ready_server_id", false, CollectionsKt.listOf("server_id"), CollectionsKt.listOf("ASC")));
                                                                  TableInfo _infoRemoteTrackReady = new TableInfo("remote_track_ready", _columnsRemoteTrackReady, _foreignKeysRemoteTrackReady, _indicesRemoteTrackReady);
                                                                  TableInfo _existingRemoteTrackReady = tableInfoCompanion.read(connection, "remote_track_ready");
                                                                  if (!_infoRemoteTrackReady.equals(_existingRemoteTrackReady)) {
                                                                     return new RoomOpenDelegate.ValidationResult(false, "remote_track_ready(com.jalvirix.librarydb.db.RemoteTrackReadyEntity).\n Expected:\n" + _infoRemoteTrackReady + "\n Found:\n" + _existingRemoteTrackReady);
                                                                  } else {
                                                                     // remote_playlist_staging has three columns:
                                                                     // server_id and id at key positions 1 and 2, and a
                                                                     // NOT NULL payload.
                                                                     Map _columnsRemotePlaylistStaging = new LinkedHashMap();
                                                                     _columnsRemotePlaylistStaging.put("server_id", new TableInfo.Column("server_id", "TEXT", true, 1, null, 1));
                                                                     _columnsRemotePlaylistStaging.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, 1));
                                                                     _columnsRemotePlaylistStaging.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, 1));
                                                                     Set _foreignKeysRemotePlaylistStaging = new LinkedHashSet();
                                                                     Set _indicesRemotePlaylistStaging = new LinkedHashSet();
                                                                     TableInfo _infoRemotePlaylistStaging = new TableInfo("remote_playlist_staging", _columnsRemotePlaylistStaging, _foreignKeysRemotePlaylistStaging, _indicesRemotePlaylistStaging);
                                                                     TableInfo _existingRemotePlaylistStaging = tableInfoCompanion.read(connection, "remote_playlist_staging");
                                                                     if (!_infoRemotePlaylistStaging.equals(_existingRemotePlaylistStaging)) {
                                                                        return new RoomOpenDelegate.ValidationResult(false, "remote_playlist_staging(com.jalvirix.librarydb.db.RemotePlaylistStagingEntity).\n Expected:\n" + _infoRemotePlaylistStaging + "\n Found:\n" + _existingRemotePlaylistStaging);
                                                                     } else {
                                                                        // pending_recompute's two columns are both key
                                                                        // columns, kind at position 1 and key at position 2.
                                                                        Map _columnsPendingRecompute = new LinkedHashMap();
                                                                        _columnsPendingRecompute.put("kind", new TableInfo.Column("kind", "TEXT", true, 1, null, 1));
                                                                        _columnsPendingRecompute.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, 1));
                                                                        Set _foreignKeysPendingRecompute = new LinkedHashSet();
                                                                        Set _indicesPendingRecompute = new LinkedHashSet();
                                                                        TableInfo _infoPendingRecompute = new TableInfo("pending_recompute", _columnsPendingRecompute, _foreignKeysPendingRecompute, _indicesPendingRecompute);
                                                                        TableInfo _existingPendingRecompute = tableInfoCompanion.read(connection, "pending_recompute");
                                                                        if (!_infoPendingRecompute.equals(_existingPendingRecompute)) {
                                                                           return new RoomOpenDelegate.ValidationResult(false, "pending_recompute(com.jalvirix.librarydb.db.PendingRecomputeEntity).\n Expected:\n" + _infoPendingRecompute + "\n Found:\n" + _existingPendingRecompute);
                                                                        } else {
                                                                           // meta has a TEXT key at position 1 and a NOT NULL
                                                                           // INTEGER value, with no indexes.
                                                                           Map _columnsMeta = new LinkedHashMap();
                                                                           _columnsMeta.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                                                                           _columnsMeta.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, 1));
                                                                           Set _foreignKeysMeta = new LinkedHashSet();
                                                                           Set _indicesMeta = new LinkedHashSet();
                                                                           TableInfo _infoMeta = new TableInfo("meta", _columnsMeta, _foreignKeysMeta, _indicesMeta);
                                                                           TableInfo _existingMeta = tableInfoCompanion.read(connection, "meta");
                                                                           if (!_infoMeta.equals(_existingMeta)) {
                                                                              return new RoomOpenDelegate.ValidationResult(false, "meta(com.jalvirix.librarydb.db.MetaEntity).\n Expected:\n" + _infoMeta + "\n Found:\n" + _existingMeta);
                                                                           } else {
                                                                              // volume is keyed by id. label, ms_version and
                                                                              // ms_generation are its nullable columns.
                                                                              Map _columnsVolume = new LinkedHashMap();
                                                                              _columnsVolume.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                              _columnsVolume.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, 1));
                                                                              _columnsVolume.put("removable", new TableInfo.Column("removable", "INTEGER", true, 0, null, 1));
                                                                              _columnsVolume.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                                                                              _columnsVolume.put("last_seen_at", new TableInfo.Column("last_seen_at", "INTEGER", true, 0, null, 1));
                                                                              _columnsVolume.put("ms_version", new TableInfo.Column("ms_version", "TEXT", false, 0, null, 1));
                                                                              _columnsVolume.put("ms_generation", new TableInfo.Column("ms_generation", "INTEGER", false, 0, null, 1));
                                                                              Set _foreignKeysVolume = new LinkedHashSet();
                                                                              Set _indicesVolume = new LinkedHashSet();
                                                                              TableInfo _infoVolume = new TableInfo("volume", _columnsVolume, _foreignKeysVolume, _indicesVolume);
                                                                              TableInfo _existingVolume = tableInfoCompanion.read(connection, "volume");
                                                                              if (!_infoVolume.equals(_existingVolume)) {
                                                                                 return new RoomOpenDelegate.ValidationResult(false, "volume(com.jalvirix.librarydb.db.VolumeEntity).\n Expected:\n" + _infoVolume + "\n Found:\n" + _existingVolume);
                                                                              } else {
                                                                                 // scan_job has eleven columns, with id as an INTEGER
                                                                                 // at key position 1. phase, finished_at and error
                                                                                 // are nullable.
                                                                                 Map _columnsScanJob = new LinkedHashMap();
                                                                                 _columnsScanJob.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                                                                                 _columnsScanJob.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, 1));
                                                                                 _columnsScanJob.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                                                                                 _columnsScanJob.put("phase", new TableInfo.Column("phase", "TEXT", false, 0, null, 1));
                                                                                 _columnsScanJob.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, null, 1));
                                                                                 _columnsScanJob.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                                                                                 _columnsScanJob.put("finished_at", new TableInfo.Column("finished_at", "INTEGER", false, 0, null, 1));
                                                                                 _columnsScanJob.put("done", new TableInfo.Column("done", "INTEGER", true, 0, null, 1));
                                                                                 _columnsScanJob.put("total", new TableInfo.Column("total", "INTEGER", true, 0, null, 1));
                                                                                 _columnsScanJob.put("written", new TableInfo.Column("written", "INTEGER", true, 0, null, 1));
                                                                                 _columnsScanJob.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, 1));
                                                                                 Set _foreignKeysScanJob = new LinkedHashSet();
                                                                                 Set _indicesScanJob = new LinkedHashSet();
                                                                                 TableInfo _infoScanJob = new TableInfo("scan_job", _columnsScanJob, _foreignKeysScanJob, _indicesScanJob);
                                                                                 TableInfo _existingScanJob = tableInfoCompanion.read(connection, "scan_job");
                                                                                 if (!_infoScanJob.equals(_existingScanJob)) {
                                                                                    return new RoomOpenDelegate.ValidationResult(false, "scan_job(com.jalvirix.librarydb.db.ScanJobEntity).\n Expected:\n" + _infoScanJob + "\n Found:\n" + _existingScanJob);
                                                                                 } else {
                                                                                    // scan_inflight is keyed by key. uri, batch_size and
                                                                                    // started_at must be NOT NULL.
                                                                                    Map _columnsScanInflight = new LinkedHashMap();
                                                                                    _columnsScanInflight.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                                                                                    _columnsScanInflight.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
                                                                                    _columnsScanInflight.put("batch_size", new TableInfo.Column("batch_size", "INTEGER", true, 0, null, 1));
                                                                                    _columnsScanInflight.put("started_at", new TableInfo.Column("started_at", "INTEGER", true, 0, null, 1));
                                                                                    _columnsScanInflight.put("size", new TableInfo.Column("size", "INTEGER", false, 0, null, 1));
                                                                                    _columnsScanInflight.put("mtime", new TableInfo.Column("mtime", "INTEGER", false, 0, null, 1));
                                                                                    Set _foreignKeysScanInflight = new LinkedHashSet();
                                                                                    Set _indicesScanInflight = new LinkedHashSet();
                                                                                    TableInfo _infoScanInflight = new TableInfo("scan_inflight", _columnsScanInflight, _foreignKeysScanInflight, _indicesScanInflight);
                                                                                    TableInfo _existingScanInflight = tableInfoCompanion.read(connection, "scan_inflight");
                                                                                    if (!_infoScanInflight.equals(_existingScanInflight)) {
                                                                                       return new RoomOpenDelegate.ValidationResult(false, "scan_inflight(com.jalvirix.librarydb.db.ScanInflightEntity).\n Expected:\n" + _infoScanInflight + "\n Found:\n" + _existingScanInflight);
                                                                                    } else {
                                                                                       // scan_blacklist is keyed by key, and at is its only
                                                                                       // other NOT NULL column.
                                                                                       Map _columnsScanBlacklist = new LinkedHashMap();
                                                                                       _columnsScanBlacklist.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                                                                                       _columnsScanBlacklist.put("size", new TableInfo.Column("size", "INTEGER", false, 0, null, 1));
                                                                                       _columnsScanBlacklist.put("mtime", new TableInfo.Column("mtime", "INTEGER", false, 0, null, 1));
                                                                                       _columnsScanBlacklist.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, 1));
                                                                                       _columnsScanBlacklist.put("at", new TableInfo.Column("at", "INTEGER", true, 0, null, 1));
                                                                                       Set _foreignKeysScanBlacklist = new LinkedHashSet();
                                                                                       Set _indicesScanBlacklist = new LinkedHashSet();
                                                                                       TableInfo _infoScanBlacklist = new TableInfo("scan_blacklist", _columnsScanBlacklist, _foreignKeysScanBlacklist, _indicesScanBlacklist);
                                                                                       TableInfo _existingScanBlacklist = tableInfoCompanion.read(connection, "scan_blacklist");
                                                                                       if (!_infoScanBlacklist.equals(_existingScanBlacklist)) {
                                                                                          return new RoomOpenDelegate.ValidationResult(false, "scan_blacklist(com.jalvirix.librarydb.db.ScanBlacklistEntity).\n Expected:\n" + _infoScanBlacklist + "\n Found:\n" + _existingScanBlacklist);
                                                                                       } else {
                                                                                          Map _columnsAudiobook = new LinkedHashMap();
                                                                                          _columnsAudiobook.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                                          _columnsAudiobook.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("source_id", new TableInfo.Column("source_id", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("source_uri", new TableInfo.Column("source_uri", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("source_tree_uri", new TableInfo.Column("source_tree_uri", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("remote_scope", new TableInfo.Column("remote_scope", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                                                                                          // year is declared TEXT here, so the live
                                                                                          // audiobook.year column must have TEXT affinity.
                                                                                          // Creating it as INTEGER to match track.year would
                                                                                          // fail this check.
                                                                                          _columnsAudiobook.put("year", new TableInfo.Column("year", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("num_sections", new TableInfo.Column("num_sections", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("total_duration_ms", new TableInfo.Column("total_duration_ms", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("cover_url", new TableInfo.Column("cover_url", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("added_at", new TableInfo.Column("added_at", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("last_chapter_id", new TableInfo.Column("last_chapter_id", "TEXT", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("last_position_ms", new TableInfo.Column("last_position_ms", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("last_played_at", new TableInfo.Column("last_played_at", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, 1));
                                                                                          _columnsAudiobook.put("playback_speed", new TableInfo.Column("playback_speed", "REAL", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("unavailable", new TableInfo.Column("unavailable", "INTEGER", false, 0, null, 1));
                                                                                          _columnsAudiobook.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                                                                          Set _foreignKeysAudiobook = new LinkedHashSet();
                                                                                          Set _indicesAudiobook = new LinkedHashSet();
                                                                                          _indicesAudiobook.add(new TableInfo.Index("index_audiobook_last_played_at", false, CollectionsKt.listOf("last_played_at"), CollectionsKt.listOf("ASC")));
                                                                                          _indicesAudiobook.add(new TableInfo.Index("index_audiobook_source", false, CollectionsKt.listOf("source"), CollectionsKt.listOf("ASC")));
                                                                                          TableInfo _infoAudiobook = new TableInfo("audiobook", _columnsAudiobook, _foreignKeysAudiobook, _indicesAudiobook);
                                                                                          TableInfo _existingAudiobook = tableInfoCompanion.read(connection, "audiobook");
                                                                                          if (!_infoAudiobook.equals(_existingAudiobook)) {
                                                                                             return new RoomOpenDelegate.ValidationResult(false, "audiobook(com.jalvirix.librarydb.db.AudiobookEntity).\n Expected:\n" + _infoAudiobook + "\n Found:\n" + _existingAudiobook);
                                                                                          } else {
                                                                                             // audiobook_chapter has fifteen columns. id is at
                                                                                             // key position 1, and book_id is NOT NULL but
                                                                                             // outside the key.
                                                                                             Map _columnsAudiobookChapter = new LinkedHashMap();
                                                                                             _columnsAudiobookChapter.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                                             _columnsAudiobookChapter.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("source_chapter_id", new TableInfo.Column("source_chapter_id", "TEXT", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("chapter_number", new TableInfo.Column("chapter_number", "INTEGER", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("source_order", new TableInfo.Column("source_order", "INTEGER", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("source_url", new TableInfo.Column("source_url", "TEXT", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("start_ms", new TableInfo.Column("start_ms", "INTEGER", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("end_ms", new TableInfo.Column("end_ms", "INTEGER", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("position_ms", new TableInfo.Column("position_ms", "INTEGER", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("readers", new TableInfo.Column("readers", "TEXT", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("local_document_id", new TableInfo.Column("local_document_id", "TEXT", false, 0, null, 1));
                                                                                             _columnsAudiobookChapter.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                                                                             Set _foreignKeysAudiobookChapter = new LinkedHashSet();
                                                                                             Set _indicesAudiobookChapter = new LinkedHashSet();
                                                                                             _indicesAudiobookChapter.add(new TableInfo.Index("index_audiobook_chapter_book_id", false, CollectionsKt.listOf("book_id"), CollectionsKt.listOf("ASC")));
                                                                                             // The composite index lists book_id, chapter_number
                                                                                             // and source_order, all ASC, as CREATE INDEX does.
                                                                                             // It is checked alongside the single-column book_id
                                                                                             // index.
                                                                                             _indicesAudiobookChapter.add(new TableInfo.Index("index_audiobook_chapter_book_id_chapter_number_source_order", false, CollectionsKt.listOf(new String[]{"book_id", "chapter_number", "source_order"}), CollectionsKt.listOf(new String[]{"ASC", "ASC", "ASC"})));
                                                                                             TableInfo _infoAudiobookChapter = new TableInfo("audiobook_chapter", _columnsAudiobookChapter, _foreignKeysAudiobookChapter, _indicesAudiobookChapter);
                                                                                             TableInfo _existingAudiobookChapter = tableInfoCompanion.read(connection, "audiobook_chapter");
                                                                                             if (!_infoAudiobookChapter.equals(_existingAudiobookChapter)) {
                                                                                                return new RoomOpenDelegate.ValidationResult(false, "audiobook_chapter(com.jalvirix.librarydb.db.AudiobookChapterEntity).\n Expected:\n" + _infoAudiobookChapter + "\n Found:\n" + _existingAudiobookChapter);
                                                                                             } else {
                                                                                                // audiobook_bookmark has eight columns, and only
                                                                                                // extra_json may be NULL.
                                                                                                Map _columnsAudiobookBookmark = new LinkedHashMap();
                                                                                                _columnsAudiobookBookmark.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                                                _columnsAudiobookBookmark.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("chapter_id", new TableInfo.Column("chapter_id", "TEXT", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("position_ms", new TableInfo.Column("position_ms", "INTEGER", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
                                                                                                _columnsAudiobookBookmark.put("extra_json", new TableInfo.Column("extra_json", "TEXT", false, 0, null, 1));
                                                                                                Set _foreignKeysAudiobookBookmark = new LinkedHashSet();
                                                                                                Set _indicesAudiobookBookmark = new LinkedHashSet();
                                                                                                _indicesAudiobookBookmark.add(new TableInfo.Index("index_audiobook_bookmark_book_id", false, CollectionsKt.listOf("book_id"), CollectionsKt.listOf("ASC")));
                                                                                                _indicesAudiobookBookmark.add(new TableInfo.Index("index_audiobook_bookmark_chapter_id", false, CollectionsKt.listOf("chapter_id"), CollectionsKt.listOf("ASC")));
                                                                                                TableInfo _infoAudiobookBookmark = new TableInfo("audiobook_bookmark", _columnsAudiobookBookmark, _foreignKeysAudiobookBookmark, _indicesAudiobookBookmark);
                                                                                                TableInfo _existingAudiobookBookmark = tableInfoCompanion.read(connection, "audiobook_bookmark");
                                                                                                if (!_infoAudiobookBookmark.equals(_existingAudiobookBookmark)) {
                                                                                                   return new RoomOpenDelegate.ValidationResult(false, "audiobook_bookmark(com.jalvirix.librarydb.db.AudiobookBookmarkEntity).\n Expected:\n" + _infoAudiobookBookmark + "\n Found:\n" + _existingAudiobookBookmark);
                                                                                                } else {
                                                                                                   // offline_track is described by one column, id, at
                                                                                                   // primary key position 1. It is the last table
                                                                                                   // checked.
                                                                                                   Map _columnsOfflineTrack = new LinkedHashMap();
                                                                                                   _columnsOfflineTrack.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                                                                                                   Set _foreignKeysOfflineTrack = new LinkedHashSet();
                                                                                                   Set _indicesOfflineTrack = new LinkedHashSet();
                                                                                                   TableInfo _infoOfflineTrack = new TableInfo("offline_track", _columnsOfflineTrack, _foreignKeysOfflineTrack, _indicesOfflineTrack);
                                                                                                   TableInfo _existingOfflineTrack = tableInfoCompanion.read(connection, "offline_track");
                                                                                                   // A match on this final table returns success with a
                                                                                                   // null message. A mismatch returns the same kind of
                                                                                                   // failure message as every earlier table.
                                                                                                   return !_infoOfflineTrack.equals(_existingOfflineTrack) ? new RoomOpenDelegate.ValidationResult(false, "offline_track(com.jalvirix.librarydb.db.OfflineTrackEntity).\n Expected:\n" + _infoOfflineTrack + "\n Found:\n" + _existingOfflineTrack) : new RoomOpenDelegate.ValidationResult(true, null);
                                                                                                }
                                                                                             }
                                                                                          }
                                                                                       }
                                                                                    }
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      };
      return openDelegate;
   }

   /**
    * Returns an empty set, so Room expects no auto-migration spec objects for this database.
    */
   @Override
   public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
      // A new LinkedHashSet is returned on each call rather than a shared instance.
      return new LinkedHashSet<>();
   }

   /**
    * No automatic migrations are declared, so the returned list is empty whatever map is passed
    * in. Moving an existing file from an older version to 6 depends on Migration objects supplied
    * when the database is built, or on a rebuild through dropAllTables and createAllTables.
    */
   @Override
   public List<Migration> createAutoMigrations(Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
      // autoMigrationSpecs is not read; each call returns a new empty ArrayList.
      return new ArrayList<>();
   }

   /**
    * Each key is the interface type an accessor returns, and each value is the converter list of
    * the class its lazy field builds. For example, SyncDao, from syncDao(), pairs with
    * SyncDaoImpl, which _syncDao creates. Keying an interface to another implementation's list
    * would record the wrong requirements.
    */
   @Override
   protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
      // LinkedHashMap keeps the insertion order, which follows the order of the lazy fields except
      // that TrackDao and LibraryQuery come after ScanDao here.
      Map<KClass<?>, List<KClass<?>>> typeConverters = new LinkedHashMap<>();
      // TrackDao pairs with TrackDaoImpl, the class behind trackDao().
      typeConverters.put(Reflection.getOrCreateKotlinClass(TrackDao.class), TrackDaoImpl.Companion.getRequiredConverters());
      // BrowseDao pairs with LibraryDaoImpl, the class that _browseDao builds, matching what
      // browseDao() returns.
      typeConverters.put(Reflection.getOrCreateKotlinClass(BrowseDao.class), LibraryDaoImpl.Companion.getRequiredConverters());
      // UserDataStore is keyed to UserDaoImpl's converters, the class behind userDao().
      typeConverters.put(Reflection.getOrCreateKotlinClass(UserDataStore.class), UserDaoImpl.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(PlaylistDao.class), PlaylistDaoImpl.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(SourceDao.class), SourceDaoImpl.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(SyncDao.class), SyncDaoImpl.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(MetaDao.class), MetaDaoImpl.Companion.getRequiredConverters());
      // ScanDbBase is keyed to HistoryDaoImpl, because historyDao() returns that class typed as
      // ScanDbBase. ScanDao gets its own entry on the next line with ScanDaoImpl.
      typeConverters.put(Reflection.getOrCreateKotlinClass(ScanDbBase.class), HistoryDaoImpl.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(ScanDao.class), ScanDaoImpl.Companion.getRequiredConverters());
      // AutoDao pairs with AutoDaoImpl, the class behind autoDao(), not with TrackDaoImpl.
      typeConverters.put(Reflection.getOrCreateKotlinClass(AutoDao.class), AutoDaoImpl.Companion.getRequiredConverters());
      // LibraryQuery is keyed to TrackSearchDao, the class that _fastReadDao builds.
      typeConverters.put(Reflection.getOrCreateKotlinClass(LibraryQuery.class), TrackSearchDao.Companion.getRequiredConverters());
      typeConverters.put(Reflection.getOrCreateKotlinClass(AudiobookDao.class), AudiobookDaoImpl.Companion.getRequiredConverters());
      // OfflineDao pairs with OfflineDaoImpl, the class _offlineDao builds.
      typeConverters.put(Reflection.getOrCreateKotlinClass(OfflineDao.class), OfflineDaoImpl.Companion.getRequiredConverters());
      // The map ends with 13 entries, one for each Lazy field, in the same order the fields are
      // declared. Each key is an accessor's return type, and each value is the list from the
      // Companion of the class its field builds.
      return typeConverters;
   }
}
