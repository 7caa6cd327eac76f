/*
 * Answers the list, count and letter-index queries and maps each result row into an entity. Each
 * public method builds its SQL text and hands a lambda to DBUtil.performBlocking on __db. The
 * lambda calls a private static reader that prepares the statement on the supplied connection,
 * binds arguments from index 1, steps through the rows and closes the statement in finally. Each
 * page query has a count query over the same rows, so a caller can size a list before paging it.
 * The only state is __db and the insert adapter, both set in the constructor.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.internal.DefaultConstructorMarker;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;

/**
 * Read queries over track, album, artist, track_user, playlist_item and offline_track, plus the
 * two writes to offline_track (upsert and clearAll). Nearly every query here repeats one
 * visibility rule: t.playable = 1 and (t.origin != 'remote' or t.id is listed in offline_track). A
 * remote track therefore shows up in lists and counts only while its id is in offline_track. Any
 * write to that table shifts every count, letter index and page offset below. The rule must change
 * in all queries together, or counts, letter sums and pages will disagree.
 */
public final class OfflineDaoImpl extends OfflineDao {
  /**
   * Built with a null marker, which the companion's constructor ignores.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * The single database that every call goes through. The class keeps no other mutable state, so
   * its methods can be called in any order. Each result depends only on the tables at call time,
   * above all on offline_track, which decides which remote tracks are visible.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by every upsert call.
   */
  private final EntityInsertAdapter __upsertionAdapterOfOfflineTrack;

  /**
   * __db is the database every call in this class runs against. The insert adapter is built here
   * once rather than per call.
   */
  public OfflineDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    // The adapter is an OfflineTrackInserter created once per dao. upsert is its only user in this
    // class. The insert statement and its conflict handling are defined in that class, not here.
    this.__upsertionAdapterOfOfflineTrack = new OfflineTrackInserter();
  }

  /**
   * Reads column 0 of the first row. A COUNT(*) without GROUP BY always yields one row, so the 0
   * branch covers only a statement that returns nothing. The long is narrowed to int, so a count
   * above Integer.MAX_VALUE would wrap. The finally block closes the statement even when step or
   * getLong throws.
   */
  private static int _countAlbums(String _sql, SQLiteConnection _connection) {
    // prepare sits outside the try. If the SQL fails to compile it throws before any statement
    // exists, so the finally block has nothing to close.
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // The first step places the statement on the single COUNT(*) row. step is called only once,
      // so any later rows would be ignored.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same single-value read as _countAlbums: column 0, 0 when there is no row, narrowed to int, and
   * closed in finally.
   */
  private static int _countGenreAlbums(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // For countGenreAlbums the row holds the number of visible albums with a non-empty
      // genre_sort. Zero such albums still produce one row holding 0, so that case goes through
      // this branch, not the else branch.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same single-value read as _countAlbums.
   */
  private static int _countArtists(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // For countArtists this value equals the number of rows that fetchArtistsPage can return
      // over offsets starting at 0. A caller can use it as the end bound when paging artists.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same single-value read as _countAlbums.
   */
  private static int _countFavorites(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // Here the value sizes the favorites list. A caller paging by 50 over a count of 120 needs
      // offsets 0, 50 and 100, and the last page holds 20 rows.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same single-value read as _countAlbums.
   */
  private static int _countTracks(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // For countTracks the count covers the same rows as the four track pages. Pages of 100 over
      // a count of 250 need three calls, and the last returns 50 tracks.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same single-value read as _countAlbums. The SQL counts inner groups, so the row holds the
   * group count.
   */
  private static int _countTrackArtists(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _result;
      // The outer COUNT(*) wraps the grouped subquery. This step therefore sees one row holding
      // the number of groups, however many groups the inner query has, and 0 when none pass the
      // filter.
      if (_stmt.step()) {
        final long _tmp;
        _tmp = _stmt.getLong(0);
        _result = (int) (_tmp);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Column 0 is the letter and column 1 the count, both read by position, so the SQL must keep
   * that select order. The letter has no null check.
   */
  private static List _fetchFavoriteLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      // Each step yields one letter group. The loop ends when step returns false, so a library
      // with no visible favorites gives an empty list, not a list of zero counts.
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        // Count is the number of favorite rows that share this title_letter, narrowed from the
        // long SQLite returns. For example, 12 such rows give a LetterCount with count 12.
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at index 1 and offset at index 2, matching the order of the two ? in the SQL.
   * Swapping them would turn a page size into a skip count.
   */
  private static List _fetchFavoritesPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // The int is widened to long for bindLong, so any int value fits.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      // SQLite treats a negative offset as 0, so offset -5 returns the same rows as offset 0. An
      // offset past the last favorite returns no rows, not an error.
      _stmt.bindLong(_argIndex, (long) (offset));
      // Every column index is looked up by name once, before the row loop, so t.* may change
      // column order. Each of these names must still exist in the result, or the lookup throws
      // before any row is read.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      // Names are matched against the result columns of SELECT t.*, which are the track table's
      // own column names. Renaming a track column therefore means renaming the string here too.
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      // Both track_user and track have a user_key column. Only t.* is selected, so this lookup can
      // only find the track's copy.
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      // Holds at most limit entries. With limit 50 a full page has 50 rows and the last page
      // fewer. The list is empty when offset is at or past countFavorites.
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        // id, origin and title are read with no null check. The entity expects them on every row.
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        // origin is the value that the visibility test compares with 'remote'. A row reaches this
        // loop only if that test, or the offline_track membership test, passed.
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        // isNull is asked before getText, so a NULL artist becomes Java null, not whatever text
        // conversion the driver applies to NULL. Every nullable column below follows the same
        // pattern.
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          // Integer columns are read as long and narrowed to int. A value above Integer.MAX_VALUE
          // would wrap.
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          // duration_ms keeps its full 64-bit range in a boxed Long. A value of 3000000000
          // survives unchanged, and NULL stays null rather than 0.
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        // added_at is a primitive long read without a null check, unlike the nullable duration_ms
        // above it.
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          // source_size and source_mtime are nullable Longs with no narrowing. NULL becomes null,
          // so callers can tell an unknown size from a size of 0.
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          // remote_id is nullable text. The album summary queries use whether it is set to rank
          // cover candidates, and they place tracks without it first.
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          // sample_rate, bit_depth, bitrate and channels share one pattern: isNull first, then
          // getLong cast to int. A stored 48000 reads as 48000, and NULL reads as null.
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // lossless keeps three states: NULL gives null, 0 gives false, and any other value gives
        // true, so 2 gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // compilation has no null check. Any nonzero value is true, and a NULL reads as 0 under
        // SQLite's conversion, giving false.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          // The four rg_ columns use getDouble. A stored integer -6 comes back as -6.0, a
          // fractional -7.35 keeps its fraction, and NULL stays null.
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        // user_key is read without a null check. The favorite and playlist queries join tracks on
        // this column.
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        // album_canon, album_key and album_title_key are required, while artist_key, genre_key and
        // composer_key may be NULL.
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          // artist_key may be NULL. The artist queries match tracks to artists with t.artist_key =
          // ar.artist_key, and that test is never true for NULL. Such a track therefore makes no
          // artist visible and adds nothing to countArtists or fetchArtistLetters.
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        // title_sort, artist_sort, album_sort, title_letter and search_text are required here. The
        // sort_* columns read earlier are nullable.
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        // title_letter is the stored value that fetchTrackLetters and fetchFavoriteLetters group
        // on, with no substr applied. Whatever this row holds is the letter it is counted under.
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        // playable is read as nonzero equals true. The visibility filter in the SQL already keeps
        // only rows with playable = 1.
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        // display_title is required, while the other display_* columns may be NULL.
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          // display_year comes back unfiltered here, so values such as 0 or 20240 read exactly as
          // stored. Only the album summary queries restrict the year to 1000 through 9999.
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          // media_kind is what the playlist queries test for 'hidden'. This favorites reader
          // receives only rows with playable = 1, so a hidden track that is not playable never
          // reaches it.
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          // track_artist_key and track_artist_sort may both be NULL. The track artist queries drop
          // rows with a NULL key, but they keep a row where only the sort is NULL.
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Arguments must follow the TrackEntity constructor order exactly. Dozens of neighbours
        // share the type String or Integer, so a swap still compiles and silently moves data
        // between fields.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        // Rows are appended in SQL order, title_sort then id, so the list index equals the row's
        // position within the page.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on normal return and on any exception from binding, name lookup, reading or the
      // constructor, so this method does not leave its statement open.
      _stmt.close();
    }
  }

  /**
   * Column 0 of each row is an offline id, in the order the SQL gives (ascending id).
   */
  private static List _fetchOfflineTrackIds(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final String _item;
        // Every id in offline_track is returned, whether or not a track row exists for it. The
        // list can therefore be longer than the number of remote tracks that the other queries
        // show.
        _item = _stmt.getText(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * A static helper that takes the dao explicitly so the callback can reach the adapter. It
   * returns Unit.INSTANCE because the callback must produce a value.
   */
  private static Unit _upsert_offlineTrack(OfflineDaoImpl libraryDao, List rows,
      SQLiteConnection _connection) {
    // The whole list goes to the adapter in one insert call on the connection that performBlocking
    // supplied. This helper adds no chunking, filtering or reordering.
    libraryDao.__upsertionAdapterOfOfflineTrack.insert(_connection, rows);
    // upsert discards the value performBlocking passes back, so Unit serves only as the lambda's
    // result.
    return Unit.INSTANCE;
  }

  /**
   * Column 0 carries the playlist id in an AlbumKeyRow, and column 1 its item count.
   */
  private static List _countPlaylistTracks(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumKeyRow _item;
        final String _tmpA;
        // Column a holds the playlist id. The reader takes it by position 0, so the alias name
        // itself does not affect the result.
        _tmpA = _stmt.getText(0);
        final int _tmpCount;
        // Example: a playlist with 4 items, each matching one visible or hidden track, yields a
        // row with count 4. An item matching two tracks through a shared user_key adds 2.
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new AlbumKeyRow(_tmpA,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * playlistId is bound at index 1. Each row gives one track id at column 0, in position order.
   */
  private static List _fetchPlaylistTrackIds(String _sql, String playlistId,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // The id is compared with pi.playlist_id. An id with no items gives an empty list, not an
      // error.
      _stmt.bindText(_argIndex, playlistId);
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final String _item;
        // Ids can repeat. A track placed twice in one playlist has two playlist_item rows, so its
        // id appears twice, once at each position.
        _item = _stmt.getText(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * playlistId is bound at 1, limit at 2 and offset at 3, matching the order of the ? in the SQL.
   */
  private static List _fetchPlaylistTracksPage(String _sql, String playlistId, int limit,
      int offset, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindText(_argIndex, playlistId);
      _argIndex = 2;
      // Example: limit 20 and offset 40 return the playlist's rows 41 to 60 in position order.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 3;
      // The SQL orders by pi.position alone. Two items with the same position therefore have no
      // fixed order between page requests.
      _stmt.bindLong(_argIndex, (long) (offset));
      // Columns are resolved by name once before the loop. A missing name throws before the first
      // row.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      // The result columns come from t.* only. playlist_item columns such as position are not part
      // of the row and cannot be looked up here.
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      // Filled in position order. A playlist that repeats a track yields a separate entity for
      // each repetition.
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          // A NULL duration_ms gives null, and nothing in this reader substitutes 0.
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          // source_mtime is copied as a raw long, with no unit or time zone applied.
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          // A stored 48000 becomes Integer 48000, and NULL becomes null, not 0.
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // NULL gives null, 0 gives false, and any other value gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          // cover_url and cover_hash are checked separately, so either may be null while the other
          // is set. The cover subqueries accept a track when either one, or remote_id, is set.
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // No null check on compilation; nonzero is true.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        // This row came through the join on user_key, so this value equals the matching
        // playlist_item's user_key.
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        // album_key is read without a null check. countTracksByAlbumKeys groups visible tracks on
        // this same column.
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        // No null check on playable; nonzero is true. Hidden tracks admitted by the playlist
        // filter can arrive here with playable 0 and so read as false.
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          // display_track_no is nullable. The album and artist track pages sort on it, but this
          // playlist page orders by position only.
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          // extra_json is passed on as raw text. It is not parsed in this reader.
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          // For rows admitted only through the hidden clause, media_kind holds 'hidden'. Other
          // rows carry whatever media_kind is stored, NULL included.
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Argument order must match the TrackEntity constructor.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        // Appended in step order, so element 0 is the item at the page's first position.
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads letter at position 0 and count at position 1, like the other letter readers.
   */
  private static List _fetchTrackLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // One row per distinct stored title_letter among visible tracks. No substr is applied
        // here, unlike the genre and track artist indexes.
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        // Example: 12 visible tracks with title_letter 'm' give a LetterCount for 'm' with count
        // 12.
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      // The SQL has no ORDER BY, so the letters come in whatever order SQLite's grouping yields.
      // This method does not guarantee alphabetical order.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at 1 and offset at 2. Columns are resolved by name, and nulls are handled per
   * field as in _fetchFavoritesPage.
   */
  private static List _fetchTracksByAddedPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // Example: limit 25 and offset 0 return the 25 most recently added visible tracks, and
      // offset 25 returns the next 25.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      // A missing column name throws here, before any row is read.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      // added_at is also the first ORDER BY key of this page, sorted descending.
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      // Filled in added_at DESC, id order, so element 0 is the newest track on the page.
      final List _result = new ArrayList();
      // Reads one row per step and stops when step returns false after the last row that LIMIT
      // allows.
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        // Read without a null check into a primitive. This is the same value the SQL sorted on, so
        // list order can be checked against it.
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // Tri-state lossless: NULL gives null, 0 gives false, and any nonzero value gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          // None of this class's ORDER BY clauses use sort_title. They use title_sort, which is
          // read further down and is required.
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // Nonzero is true; there is no null check.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        // Tracks that share one user_key all join to its track_user row. Favoriting that key
        // therefore lists each of those tracks in favorites.
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        // album_key links to album.album_key in the album EXISTS tests. The track pages never
        // consult the album table, so a track whose album_key has no album row still appears here.
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        // Every row of this page passed t.playable = 1, so _tmpPlayable is true here.
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          // folder_path and folder_key are nullable, and no query in this class uses them.
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Argument order must match the TrackEntity constructor.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        _result.add(_item);
      }
      // An offset at or past countTracks returns an empty list, not an error.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at 1 and offset at 2. It is the same row reader as the other track pages.
   */
  private static List _fetchTracksByAlbumPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // Example: limit 100 and offset 0 return the first 100 visible tracks in album order.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      // A missing column name throws here, before any row is read.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      // Entries arrive sorted by album_sort first, so an album's tracks stay together unless a
      // page boundary splits them.
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        // title is required raw text. This page breaks ties on title_sort, not on title.
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          // album is the raw nullable name. Ordering starts with album_sort, so two different
          // albums that share one album_sort interleave by disc and track number.
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          // track_no stays null for NULL. This page sorts on display_track_no, not on this column.
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // Tri-state lossless: NULL gives null, 0 gives false, and any nonzero value gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // Nonzero is true; there is no null check.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        // album_canon is the GROUP BY key of the album summary queries. This page does not sort on
        // it.
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        // title_sort settles ties between tracks with the same album_sort, disc number and track
        // number.
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        // album_sort is the first sort key of this page and is read without a null check.
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          // display_disc_no is the second sort key. Within one album_sort, the track at disc 2,
          // track 1 comes after every track on disc 1.
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Argument order must match the TrackEntity constructor.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        _result.add(_item);
      }
      // The list keeps the exact ORDER BY of fetchTracksByAlbumPage, and nothing re-sorts it in
      // Java.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at 1 and offset at 2. It is the same row reader as the other track pages.
   */
  private static List _fetchTracksByArtistPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // limit and offset count tracks, not artists, so one artist's tracks may be split across two
      // pages.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      // A missing column name throws here, before any row is read.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      // artist is the raw tag. This page sorts by artist_sort, which is read further down without
      // a null check.
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          // A NULL artist gives null here, while the row is still placed by its artist_sort.
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // Tri-state lossless: NULL gives null, 0 gives false, and any nonzero value gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // Nonzero is true; there is no null check.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          // This page does not filter on artist_key, so tracks with a NULL key still appear,
          // placed by their artist_sort.
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        // artist_sort is the first sort key of this page. Tracks of different artists that share
        // one artist_sort are mixed together by album_sort.
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          // track_artist_key is separate from artist_key. This page ignores the track artist
          // columns and orders by artist_sort.
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Argument order must match the TrackEntity constructor.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        _result.add(_item);
      }
      // The caller receives a raw List, and every element added above is a TrackEntity.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at 1 and offset at 2. It is the same row reader as the other track pages.
   */
  private static List _fetchTracksByTitlePage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      // Both values come straight from the caller, and nothing here checks them. SQLite reads a
      // negative offset as 0.
      _stmt.bindLong(_argIndex, (long) (offset));
      // A missing column name throws here, before any row is read.
      final int _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id");
      final int _columnIndexOfOrigin = getColumnIndexOrThrow(_stmt, "origin");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfArtist = getColumnIndexOrThrow(_stmt, "artist");
      final int _columnIndexOfAlbumArtist = getColumnIndexOrThrow(_stmt, "album_artist");
      final int _columnIndexOfAlbum = getColumnIndexOrThrow(_stmt, "album");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackNo = getColumnIndexOrThrow(_stmt, "track_no");
      final int _columnIndexOfDiscNo = getColumnIndexOrThrow(_stmt, "disc_no");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfAddedAt = getColumnIndexOrThrow(_stmt, "added_at");
      final int _columnIndexOfAudioPath = getColumnIndexOrThrow(_stmt, "audio_path");
      final int _columnIndexOfSourceUri = getColumnIndexOrThrow(_stmt, "source_uri");
      final int _columnIndexOfDocumentId = getColumnIndexOrThrow(_stmt, "document_id");
      final int _columnIndexOfSourceName = getColumnIndexOrThrow(_stmt, "source_name");
      final int _columnIndexOfSourceSize = getColumnIndexOrThrow(_stmt, "source_size");
      final int _columnIndexOfSourceMtime = getColumnIndexOrThrow(_stmt, "source_mtime");
      final int _columnIndexOfSourceMime = getColumnIndexOrThrow(_stmt, "source_mime");
      final int _columnIndexOfFingerprint = getColumnIndexOrThrow(_stmt, "fingerprint");
      final int _columnIndexOfExternalLibraryId = getColumnIndexOrThrow(_stmt, "external_library_id");
      final int _columnIndexOfExternalStatus = getColumnIndexOrThrow(_stmt, "external_status");
      final int _columnIndexOfServerId = getColumnIndexOrThrow(_stmt, "server_id");
      final int _columnIndexOfRemoteId = getColumnIndexOrThrow(_stmt, "remote_id");
      final int _columnIndexOfRemoteAlbumId = getColumnIndexOrThrow(_stmt, "remote_album_id");
      final int _columnIndexOfRemoteArtistId = getColumnIndexOrThrow(_stmt, "remote_artist_id");
      final int _columnIndexOfRemotePath = getColumnIndexOrThrow(_stmt, "remote_path");
      final int _columnIndexOfProviderExtra = getColumnIndexOrThrow(_stmt, "provider_extra");
      final int _columnIndexOfContentHash = getColumnIndexOrThrow(_stmt, "content_hash");
      final int _columnIndexOfCodec = getColumnIndexOrThrow(_stmt, "codec");
      final int _columnIndexOfContainer = getColumnIndexOrThrow(_stmt, "container");
      final int _columnIndexOfSampleRate = getColumnIndexOrThrow(_stmt, "sample_rate");
      final int _columnIndexOfBitDepth = getColumnIndexOrThrow(_stmt, "bit_depth");
      final int _columnIndexOfBitrate = getColumnIndexOrThrow(_stmt, "bitrate");
      final int _columnIndexOfChannels = getColumnIndexOrThrow(_stmt, "channels");
      final int _columnIndexOfLossless = getColumnIndexOrThrow(_stmt, "lossless");
      final int _columnIndexOfAudioMime = getColumnIndexOrThrow(_stmt, "audio_mime");
      final int _columnIndexOfCoverHash = getColumnIndexOrThrow(_stmt, "cover_hash");
      final int _columnIndexOfCoverUrl = getColumnIndexOrThrow(_stmt, "cover_url");
      final int _columnIndexOfSortTitle = getColumnIndexOrThrow(_stmt, "sort_title");
      final int _columnIndexOfSortArtist = getColumnIndexOrThrow(_stmt, "sort_artist");
      final int _columnIndexOfSortAlbumArtist = getColumnIndexOrThrow(_stmt, "sort_album_artist");
      final int _columnIndexOfSortAlbum = getColumnIndexOrThrow(_stmt, "sort_album");
      final int _columnIndexOfCompilation = getColumnIndexOrThrow(_stmt, "compilation");
      final int _columnIndexOfComposer = getColumnIndexOrThrow(_stmt, "composer");
      final int _columnIndexOfRgTrackGain = getColumnIndexOrThrow(_stmt, "rg_track_gain");
      final int _columnIndexOfRgTrackPeak = getColumnIndexOrThrow(_stmt, "rg_track_peak");
      final int _columnIndexOfRgAlbumGain = getColumnIndexOrThrow(_stmt, "rg_album_gain");
      final int _columnIndexOfRgAlbumPeak = getColumnIndexOrThrow(_stmt, "rg_album_peak");
      final int _columnIndexOfUserKey = getColumnIndexOrThrow(_stmt, "user_key");
      final int _columnIndexOfMatchKey = getColumnIndexOrThrow(_stmt, "match_key");
      final int _columnIndexOfAlbumCanon = getColumnIndexOrThrow(_stmt, "album_canon");
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfAlbumTitleKey = getColumnIndexOrThrow(_stmt, "album_title_key");
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfGenreKey = getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfComposerKey = getColumnIndexOrThrow(_stmt, "composer_key");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfAlbumSort = getColumnIndexOrThrow(_stmt, "album_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfSearchText = getColumnIndexOrThrow(_stmt, "search_text");
      final int _columnIndexOfPlayable = getColumnIndexOrThrow(_stmt, "playable");
      final int _columnIndexOfTitleSearch = getColumnIndexOrThrow(_stmt, "title_search");
      final int _columnIndexOfArtistAlbumSearch = getColumnIndexOrThrow(_stmt, "artist_album_search");
      final int _columnIndexOfDisplayTitle = getColumnIndexOrThrow(_stmt, "display_title");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfDisplayAlbumArtist = getColumnIndexOrThrow(_stmt, "display_album_artist");
      final int _columnIndexOfDisplayAlbum = getColumnIndexOrThrow(_stmt, "display_album");
      final int _columnIndexOfDisplayGenre = getColumnIndexOrThrow(_stmt, "display_genre");
      final int _columnIndexOfDisplayYear = getColumnIndexOrThrow(_stmt, "display_year");
      final int _columnIndexOfDisplayTrackNo = getColumnIndexOrThrow(_stmt, "display_track_no");
      final int _columnIndexOfDisplayDiscNo = getColumnIndexOrThrow(_stmt, "display_disc_no");
      final int _columnIndexOfDisplayComposer = getColumnIndexOrThrow(_stmt, "display_composer");
      final int _columnIndexOfOverridesHash = getColumnIndexOrThrow(_stmt, "overrides_hash");
      final int _columnIndexOfExtraJson = getColumnIndexOrThrow(_stmt, "extra_json");
      final int _columnIndexOfVolumeId = getColumnIndexOrThrow(_stmt, "volume_id");
      final int _columnIndexOfMediastoreId = getColumnIndexOrThrow(_stmt, "mediastore_id");
      final int _columnIndexOfMediaKind = getColumnIndexOrThrow(_stmt, "media_kind");
      final int _columnIndexOfFolderPath = getColumnIndexOrThrow(_stmt, "folder_path");
      final int _columnIndexOfFolderKey = getColumnIndexOrThrow(_stmt, "folder_key");
      final int _columnIndexOfTrackArtistKey = getColumnIndexOrThrow(_stmt, "track_artist_key");
      final int _columnIndexOfTrackArtistSort = getColumnIndexOrThrow(_stmt, "track_artist_sort");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackEntity _item;
        final String _tmpId;
        _tmpId = _stmt.getText(_columnIndexOfId);
        final String _tmpOrigin;
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin);
        final String _tmpTitle;
        // title is the raw text, but this page is ordered by title_sort. Two equal titles can
        // therefore sit apart when their title_sort values differ.
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpArtist;
        if (_stmt.isNull(_columnIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _stmt.getText(_columnIndexOfArtist);
        }
        final String _tmpAlbumArtist;
        if (_stmt.isNull(_columnIndexOfAlbumArtist)) {
          _tmpAlbumArtist = null;
        } else {
          _tmpAlbumArtist = _stmt.getText(_columnIndexOfAlbumArtist);
        }
        final String _tmpAlbum;
        if (_stmt.isNull(_columnIndexOfAlbum)) {
          _tmpAlbum = null;
        } else {
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final Integer _tmpTrackNo;
        if (_stmt.isNull(_columnIndexOfTrackNo)) {
          _tmpTrackNo = null;
        } else {
          _tmpTrackNo = (int) (_stmt.getLong(_columnIndexOfTrackNo));
        }
        final Integer _tmpDiscNo;
        if (_stmt.isNull(_columnIndexOfDiscNo)) {
          _tmpDiscNo = null;
        } else {
          _tmpDiscNo = (int) (_stmt.getLong(_columnIndexOfDiscNo));
        }
        final Long _tmpDurationMs;
        if (_stmt.isNull(_columnIndexOfDurationMs)) {
          _tmpDurationMs = null;
        } else {
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        }
        final long _tmpAddedAt;
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt);
        final String _tmpAudioPath;
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null;
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath);
        }
        final String _tmpSourceUri;
        if (_stmt.isNull(_columnIndexOfSourceUri)) {
          _tmpSourceUri = null;
        } else {
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri);
        }
        final String _tmpDocumentId;
        if (_stmt.isNull(_columnIndexOfDocumentId)) {
          _tmpDocumentId = null;
        } else {
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId);
        }
        final String _tmpSourceName;
        if (_stmt.isNull(_columnIndexOfSourceName)) {
          _tmpSourceName = null;
        } else {
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName);
        }
        final Long _tmpSourceSize;
        if (_stmt.isNull(_columnIndexOfSourceSize)) {
          _tmpSourceSize = null;
        } else {
          _tmpSourceSize = _stmt.getLong(_columnIndexOfSourceSize);
        }
        final Long _tmpSourceMtime;
        if (_stmt.isNull(_columnIndexOfSourceMtime)) {
          _tmpSourceMtime = null;
        } else {
          _tmpSourceMtime = _stmt.getLong(_columnIndexOfSourceMtime);
        }
        final String _tmpSourceMime;
        if (_stmt.isNull(_columnIndexOfSourceMime)) {
          _tmpSourceMime = null;
        } else {
          _tmpSourceMime = _stmt.getText(_columnIndexOfSourceMime);
        }
        final String _tmpFingerprint;
        if (_stmt.isNull(_columnIndexOfFingerprint)) {
          _tmpFingerprint = null;
        } else {
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint);
        }
        final String _tmpExternalLibraryId;
        if (_stmt.isNull(_columnIndexOfExternalLibraryId)) {
          _tmpExternalLibraryId = null;
        } else {
          _tmpExternalLibraryId = _stmt.getText(_columnIndexOfExternalLibraryId);
        }
        final String _tmpExternalStatus;
        if (_stmt.isNull(_columnIndexOfExternalStatus)) {
          _tmpExternalStatus = null;
        } else {
          _tmpExternalStatus = _stmt.getText(_columnIndexOfExternalStatus);
        }
        final String _tmpServerId;
        if (_stmt.isNull(_columnIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _stmt.getText(_columnIndexOfServerId);
        }
        final String _tmpRemoteId;
        if (_stmt.isNull(_columnIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _stmt.getText(_columnIndexOfRemoteId);
        }
        final String _tmpRemoteAlbumId;
        if (_stmt.isNull(_columnIndexOfRemoteAlbumId)) {
          _tmpRemoteAlbumId = null;
        } else {
          _tmpRemoteAlbumId = _stmt.getText(_columnIndexOfRemoteAlbumId);
        }
        final String _tmpRemoteArtistId;
        if (_stmt.isNull(_columnIndexOfRemoteArtistId)) {
          _tmpRemoteArtistId = null;
        } else {
          _tmpRemoteArtistId = _stmt.getText(_columnIndexOfRemoteArtistId);
        }
        final String _tmpRemotePath;
        if (_stmt.isNull(_columnIndexOfRemotePath)) {
          _tmpRemotePath = null;
        } else {
          _tmpRemotePath = _stmt.getText(_columnIndexOfRemotePath);
        }
        final String _tmpProviderExtra;
        if (_stmt.isNull(_columnIndexOfProviderExtra)) {
          _tmpProviderExtra = null;
        } else {
          _tmpProviderExtra = _stmt.getText(_columnIndexOfProviderExtra);
        }
        final String _tmpContentHash;
        if (_stmt.isNull(_columnIndexOfContentHash)) {
          _tmpContentHash = null;
        } else {
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash);
        }
        final String _tmpCodec;
        if (_stmt.isNull(_columnIndexOfCodec)) {
          _tmpCodec = null;
        } else {
          _tmpCodec = _stmt.getText(_columnIndexOfCodec);
        }
        final String _tmpContainer;
        if (_stmt.isNull(_columnIndexOfContainer)) {
          _tmpContainer = null;
        } else {
          _tmpContainer = _stmt.getText(_columnIndexOfContainer);
        }
        final Integer _tmpSampleRate;
        if (_stmt.isNull(_columnIndexOfSampleRate)) {
          _tmpSampleRate = null;
        } else {
          _tmpSampleRate = (int) (_stmt.getLong(_columnIndexOfSampleRate));
        }
        final Integer _tmpBitDepth;
        if (_stmt.isNull(_columnIndexOfBitDepth)) {
          _tmpBitDepth = null;
        } else {
          _tmpBitDepth = (int) (_stmt.getLong(_columnIndexOfBitDepth));
        }
        final Integer _tmpBitrate;
        if (_stmt.isNull(_columnIndexOfBitrate)) {
          _tmpBitrate = null;
        } else {
          _tmpBitrate = (int) (_stmt.getLong(_columnIndexOfBitrate));
        }
        final Integer _tmpChannels;
        if (_stmt.isNull(_columnIndexOfChannels)) {
          _tmpChannels = null;
        } else {
          _tmpChannels = (int) (_stmt.getLong(_columnIndexOfChannels));
        }
        final Boolean _tmpLossless;
        final Integer _tmp;
        if (_stmt.isNull(_columnIndexOfLossless)) {
          _tmp = null;
        } else {
          _tmp = (int) (_stmt.getLong(_columnIndexOfLossless));
        }
        // Tri-state lossless: NULL gives null, 0 gives false, and any nonzero value gives true.
        _tmpLossless = _tmp == null ? null : _tmp != 0;
        final String _tmpAudioMime;
        if (_stmt.isNull(_columnIndexOfAudioMime)) {
          _tmpAudioMime = null;
        } else {
          _tmpAudioMime = _stmt.getText(_columnIndexOfAudioMime);
        }
        final String _tmpCoverHash;
        if (_stmt.isNull(_columnIndexOfCoverHash)) {
          _tmpCoverHash = null;
        } else {
          _tmpCoverHash = _stmt.getText(_columnIndexOfCoverHash);
        }
        final String _tmpCoverUrl;
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
        }
        final String _tmpSortTitle;
        if (_stmt.isNull(_columnIndexOfSortTitle)) {
          _tmpSortTitle = null;
        } else {
          _tmpSortTitle = _stmt.getText(_columnIndexOfSortTitle);
        }
        final String _tmpSortArtist;
        if (_stmt.isNull(_columnIndexOfSortArtist)) {
          _tmpSortArtist = null;
        } else {
          _tmpSortArtist = _stmt.getText(_columnIndexOfSortArtist);
        }
        final String _tmpSortAlbumArtist;
        if (_stmt.isNull(_columnIndexOfSortAlbumArtist)) {
          _tmpSortAlbumArtist = null;
        } else {
          _tmpSortAlbumArtist = _stmt.getText(_columnIndexOfSortAlbumArtist);
        }
        final String _tmpSortAlbum;
        if (_stmt.isNull(_columnIndexOfSortAlbum)) {
          _tmpSortAlbum = null;
        } else {
          _tmpSortAlbum = _stmt.getText(_columnIndexOfSortAlbum);
        }
        final boolean _tmpCompilation;
        final int _tmp_1;
        // Nonzero is true; there is no null check.
        _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCompilation));
        _tmpCompilation = _tmp_1 != 0;
        final String _tmpComposer;
        if (_stmt.isNull(_columnIndexOfComposer)) {
          _tmpComposer = null;
        } else {
          _tmpComposer = _stmt.getText(_columnIndexOfComposer);
        }
        final Double _tmpRgTrackGain;
        if (_stmt.isNull(_columnIndexOfRgTrackGain)) {
          _tmpRgTrackGain = null;
        } else {
          _tmpRgTrackGain = _stmt.getDouble(_columnIndexOfRgTrackGain);
        }
        final Double _tmpRgTrackPeak;
        if (_stmt.isNull(_columnIndexOfRgTrackPeak)) {
          _tmpRgTrackPeak = null;
        } else {
          _tmpRgTrackPeak = _stmt.getDouble(_columnIndexOfRgTrackPeak);
        }
        final Double _tmpRgAlbumGain;
        if (_stmt.isNull(_columnIndexOfRgAlbumGain)) {
          _tmpRgAlbumGain = null;
        } else {
          _tmpRgAlbumGain = _stmt.getDouble(_columnIndexOfRgAlbumGain);
        }
        final Double _tmpRgAlbumPeak;
        if (_stmt.isNull(_columnIndexOfRgAlbumPeak)) {
          _tmpRgAlbumPeak = null;
        } else {
          _tmpRgAlbumPeak = _stmt.getDouble(_columnIndexOfRgAlbumPeak);
        }
        final String _tmpUserKey;
        _tmpUserKey = _stmt.getText(_columnIndexOfUserKey);
        final String _tmpMatchKey;
        if (_stmt.isNull(_columnIndexOfMatchKey)) {
          _tmpMatchKey = null;
        } else {
          _tmpMatchKey = _stmt.getText(_columnIndexOfMatchKey);
        }
        final String _tmpAlbumCanon;
        _tmpAlbumCanon = _stmt.getText(_columnIndexOfAlbumCanon);
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpAlbumTitleKey;
        _tmpAlbumTitleKey = _stmt.getText(_columnIndexOfAlbumTitleKey);
        final String _tmpArtistKey;
        if (_stmt.isNull(_columnIndexOfArtistKey)) {
          _tmpArtistKey = null;
        } else {
          _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        }
        final String _tmpGenreKey;
        if (_stmt.isNull(_columnIndexOfGenreKey)) {
          _tmpGenreKey = null;
        } else {
          _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        }
        final String _tmpComposerKey;
        if (_stmt.isNull(_columnIndexOfComposerKey)) {
          _tmpComposerKey = null;
        } else {
          _tmpComposerKey = _stmt.getText(_columnIndexOfComposerKey);
        }
        final String _tmpTitleSort;
        // title_sort is the page's only sort key before t.id.
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(_columnIndexOfAlbumSort);
        final String _tmpTitleLetter;
        // title_letter is what fetchTrackLetters counts. That letter index lines up with this page
        // only when title_letter is the first character of title_sort, and nothing in this class
        // checks that.
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final String _tmpSearchText;
        // search_text, title_search and artist_album_search are required text, copied as stored.
        // No query in this class filters on them.
        _tmpSearchText = _stmt.getText(_columnIndexOfSearchText);
        final boolean _tmpPlayable;
        final int _tmp_2;
        _tmp_2 = (int) (_stmt.getLong(_columnIndexOfPlayable));
        _tmpPlayable = _tmp_2 != 0;
        final String _tmpTitleSearch;
        _tmpTitleSearch = _stmt.getText(_columnIndexOfTitleSearch);
        final String _tmpArtistAlbumSearch;
        _tmpArtistAlbumSearch = _stmt.getText(_columnIndexOfArtistAlbumSearch);
        final String _tmpDisplayTitle;
        _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle);
        final String _tmpDisplayArtist;
        if (_stmt.isNull(_columnIndexOfDisplayArtist)) {
          _tmpDisplayArtist = null;
        } else {
          _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        }
        final String _tmpDisplayAlbumArtist;
        if (_stmt.isNull(_columnIndexOfDisplayAlbumArtist)) {
          _tmpDisplayAlbumArtist = null;
        } else {
          _tmpDisplayAlbumArtist = _stmt.getText(_columnIndexOfDisplayAlbumArtist);
        }
        final String _tmpDisplayAlbum;
        if (_stmt.isNull(_columnIndexOfDisplayAlbum)) {
          _tmpDisplayAlbum = null;
        } else {
          _tmpDisplayAlbum = _stmt.getText(_columnIndexOfDisplayAlbum);
        }
        final String _tmpDisplayGenre;
        if (_stmt.isNull(_columnIndexOfDisplayGenre)) {
          _tmpDisplayGenre = null;
        } else {
          _tmpDisplayGenre = _stmt.getText(_columnIndexOfDisplayGenre);
        }
        final Integer _tmpDisplayYear;
        if (_stmt.isNull(_columnIndexOfDisplayYear)) {
          _tmpDisplayYear = null;
        } else {
          _tmpDisplayYear = (int) (_stmt.getLong(_columnIndexOfDisplayYear));
        }
        final Integer _tmpDisplayTrackNo;
        if (_stmt.isNull(_columnIndexOfDisplayTrackNo)) {
          _tmpDisplayTrackNo = null;
        } else {
          _tmpDisplayTrackNo = (int) (_stmt.getLong(_columnIndexOfDisplayTrackNo));
        }
        final Integer _tmpDisplayDiscNo;
        if (_stmt.isNull(_columnIndexOfDisplayDiscNo)) {
          _tmpDisplayDiscNo = null;
        } else {
          _tmpDisplayDiscNo = (int) (_stmt.getLong(_columnIndexOfDisplayDiscNo));
        }
        final String _tmpDisplayComposer;
        if (_stmt.isNull(_columnIndexOfDisplayComposer)) {
          _tmpDisplayComposer = null;
        } else {
          _tmpDisplayComposer = _stmt.getText(_columnIndexOfDisplayComposer);
        }
        final String _tmpOverridesHash;
        if (_stmt.isNull(_columnIndexOfOverridesHash)) {
          _tmpOverridesHash = null;
        } else {
          _tmpOverridesHash = _stmt.getText(_columnIndexOfOverridesHash);
        }
        final String _tmpExtraJson;
        if (_stmt.isNull(_columnIndexOfExtraJson)) {
          _tmpExtraJson = null;
        } else {
          _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson);
        }
        final String _tmpVolumeId;
        if (_stmt.isNull(_columnIndexOfVolumeId)) {
          _tmpVolumeId = null;
        } else {
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId);
        }
        final Long _tmpMediastoreId;
        if (_stmt.isNull(_columnIndexOfMediastoreId)) {
          _tmpMediastoreId = null;
        } else {
          _tmpMediastoreId = _stmt.getLong(_columnIndexOfMediastoreId);
        }
        final String _tmpMediaKind;
        if (_stmt.isNull(_columnIndexOfMediaKind)) {
          _tmpMediaKind = null;
        } else {
          _tmpMediaKind = _stmt.getText(_columnIndexOfMediaKind);
        }
        final String _tmpFolderPath;
        if (_stmt.isNull(_columnIndexOfFolderPath)) {
          _tmpFolderPath = null;
        } else {
          _tmpFolderPath = _stmt.getText(_columnIndexOfFolderPath);
        }
        final String _tmpFolderKey;
        if (_stmt.isNull(_columnIndexOfFolderKey)) {
          _tmpFolderKey = null;
        } else {
          _tmpFolderKey = _stmt.getText(_columnIndexOfFolderKey);
        }
        final String _tmpTrackArtistKey;
        if (_stmt.isNull(_columnIndexOfTrackArtistKey)) {
          _tmpTrackArtistKey = null;
        } else {
          _tmpTrackArtistKey = _stmt.getText(_columnIndexOfTrackArtistKey);
        }
        final String _tmpTrackArtistSort;
        if (_stmt.isNull(_columnIndexOfTrackArtistSort)) {
          _tmpTrackArtistSort = null;
        } else {
          _tmpTrackArtistSort = _stmt.getText(_columnIndexOfTrackArtistSort);
        }
        // Argument order must match the TrackEntity constructor.
        _item = new TrackEntity(_tmpId,_tmpOrigin,_tmpTitle,_tmpArtist,_tmpAlbumArtist,_tmpAlbum,_tmpGenre,_tmpYear,_tmpTrackNo,_tmpDiscNo,_tmpDurationMs,_tmpAddedAt,_tmpAudioPath,_tmpSourceUri,_tmpDocumentId,_tmpSourceName,_tmpSourceSize,_tmpSourceMtime,_tmpSourceMime,_tmpFingerprint,_tmpExternalLibraryId,_tmpExternalStatus,_tmpServerId,_tmpRemoteId,_tmpRemoteAlbumId,_tmpRemoteArtistId,_tmpRemotePath,_tmpProviderExtra,_tmpContentHash,_tmpCodec,_tmpContainer,_tmpSampleRate,_tmpBitDepth,_tmpBitrate,_tmpChannels,_tmpLossless,_tmpAudioMime,_tmpCoverHash,_tmpCoverUrl,_tmpSortTitle,_tmpSortArtist,_tmpSortAlbumArtist,_tmpSortAlbum,_tmpCompilation,_tmpComposer,_tmpRgTrackGain,_tmpRgTrackPeak,_tmpRgAlbumGain,_tmpRgAlbumPeak,_tmpUserKey,_tmpMatchKey,_tmpAlbumCanon,_tmpAlbumKey,_tmpAlbumTitleKey,_tmpArtistKey,_tmpGenreKey,_tmpComposerKey,_tmpTitleSort,_tmpArtistSort,_tmpAlbumSort,_tmpTitleLetter,_tmpSearchText,_tmpPlayable,_tmpTitleSearch,_tmpArtistAlbumSearch,_tmpDisplayTitle,_tmpDisplayArtist,_tmpDisplayAlbumArtist,_tmpDisplayAlbum,_tmpDisplayGenre,_tmpDisplayYear,_tmpDisplayTrackNo,_tmpDisplayDiscNo,_tmpDisplayComposer,_tmpOverridesHash,_tmpExtraJson,_tmpVolumeId,_tmpMediastoreId,_tmpMediaKind,_tmpFolderPath,_tmpFolderKey,_tmpTrackArtistKey,_tmpTrackArtistSort);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads by position, so the SQL column order is part of the contract. title, year and
   * cover_track_id may be NULL. album_canon, album_key, track_count and album_sort are read
   * without a null check. album_sort comes from MIN and is NULL only if every track in the group
   * lacks it.
   */
  private static List _fetchTrackArtistAlbums(String _sql, String artistKey,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // artistKey fills the only ? and is matched against t.track_artist_key. An unknown key
      // returns an empty list.
      _stmt.bindText(_argIndex, artistKey);
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumSummary _item;
        final String _tmpAlbumCanon;
        // album_canon at position 0 is the GROUP BY key, so each value appears at most once in
        // this list.
        _tmpAlbumCanon = _stmt.getText(0);
        final String _tmpAlbumKey;
        // album_key is MIN(t.album_key) over the group. Tracks keyed 'k2' and 'k1' under one
        // album_canon report 'k1'.
        _tmpAlbumKey = _stmt.getText(1);
        final String _tmpTitle;
        if (_stmt.isNull(2)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _stmt.getText(2);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(3)) {
          _tmpYear = null;
        } else {
          // year is the smallest display_year between 1000 and 9999. Tracks with 0, 1999 and 2001
          // give 1999. A group with no year in that range gives NULL, which the ORDER BY puts
          // last.
          _tmpYear = (int) (_stmt.getLong(3));
        }
        final int _tmpTrackCount;
        // COUNT(*) over the group's visible tracks, so any returned row has a count of at least 1.
        _tmpTrackCount = (int) (_stmt.getLong(4));
        final String _tmpCoverTrackId;
        if (_stmt.isNull(5)) {
          _tmpCoverTrackId = null;
        } else {
          // The subquery checks only album_canon, playable and the three cover columns. The chosen
          // cover can therefore be another artist's track, or a remote track that is not listed in
          // offline_track.
          _tmpCoverTrackId = _stmt.getText(5);
        }
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(6);
        // Positions 0 to 6 must stay in step with both the SELECT list and the AlbumSummary
        // constructor order.
        _item = new AlbumSummary(_tmpAlbumCanon,_tmpAlbumKey,_tmpTitle,_tmpYear,_tmpTrackCount,_tmpCoverTrackId,_tmpAlbumSort);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads letter at 0 and count at 1. One row per first letter of the track artist sort string.
   */
  private static List _fetchTrackArtistLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // When a group's track_artist_sort is NULL, substr returns NULL, so that group's letter is
        // NULL.
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        // Example: groups with sorts 'abba', 'ace' and 'beck' give a count of 2 for 'a' and 1 for
        // 'b'.
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Positions 0 to 3 are artist_key, artist_sort, track_count and album_count. limit is bound at 1
   * and offset at 2. Counts are narrowed from long to int.
   */
  private static List _fetchTrackArtistsPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // limit and offset count (sort, key) groups, not tracks.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final TrackArtistRow _item;
        final String _tmpArtistKey;
        // Never NULL here, because the SQL drops rows whose track_artist_key is NULL.
        _tmpArtistKey = _stmt.getText(0);
        final String _tmpArtistSort;
        // artist_sort can repeat. Two keys with one sort string give two rows, ordered by key.
        _tmpArtistSort = _stmt.getText(1);
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(2));
        final int _tmpAlbumCount;
        // Example: 5 tracks spread over 2 album_canon values give track_count 5 and album_count 2.
        _tmpAlbumCount = (int) (_stmt.getLong(3));
        _item = new TrackArtistRow(_tmpArtistKey,_tmpArtistSort,_tmpTrackCount,_tmpAlbumCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads letter at 0 and count at 1. One row per first character of genre_sort.
   */
  private static List _fetchGenreLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // Each visible album with a non-empty genre_sort adds 1 to its first letter. Albums are
        // counted, not tracks.
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads letter at 0 and count at 1. One row per stored album title_letter.
   */
  private static List _fetchAlbumLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // title_letter is taken from the album row, not derived from the album's tracks.
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * The SQL must hold one placeholder per key, built from the same list. A size mismatch leaves
   * parameters unbound or points at indexes past the end. Column 0 is the album key and column 1
   * the count.
   */
  private static List _countTracksByAlbumKeys(String _sql, List albumKeys,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      // One placeholder per album key, bound in list order.
      final Iterator _iterator = albumKeys.iterator();
      int _argIndex = 1;
      while (_iterator.hasNext()) {
        // Keys ['x', 'y'] fill the placeholders as index 1 = 'x' and index 2 = 'y'. The cast
        // expects every element to be a String.
        _stmt.bindText(_argIndex, (String) _iterator.next());
        _argIndex++;
      }
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumKeyRow _item;
        final String _tmpA;
        _tmpA = _stmt.getText(0);
        final int _tmpCount;
        _tmpCount = (int) (_stmt.getLong(1));
        // At most one row per distinct key. Rows come in whatever order GROUP BY yields, not in
        // the order of albumKeys.
        _item = new AlbumKeyRow(_tmpA,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * limit is bound at 1 and offset at 2, matching the two ? in the SQL text.
   */
  private static List _fetchAlbumsByAddedPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // limit and offset count albums. limit 30 with offset 30 gives the second screen of 30.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      // Column indexes are resolved by name once, so a.* may reorder its columns. A missing name
      // throws before the first row.
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      // first_added_at and last_added_at are both nullable Longs. Only last_added_at drives this
      // page's order.
      final int _columnIndexOfFirstAddedAt = getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = getColumnIndexOrThrow(_stmt, "last_added_at");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumEntity _item;
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpTitleKey;
        _tmpTitleKey = _stmt.getText(_columnIndexOfTitleKey);
        final String _tmpDisplayArtist;
        // display_artist, title, title_key, title_sort, artist_sort and title_letter are read
        // without a null check. Year, cover track, first and last added time, genre and genre_sort
        // are nullable.
        _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        final boolean _tmpMultipleArtists;
        final int _tmp;
        // Any nonzero value means true, so 1 and 2 both give true. A NULL reads as 0 under
        // SQLite's conversion and so becomes false.
        _tmp = (int) (_stmt.getLong(_columnIndexOfMultipleArtists));
        _tmpMultipleArtists = _tmp != 0;
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final int _tmpTrackCount;
        // track_count is the value stored on the album row, not a recount of visible tracks. It
        // can therefore include tracks that the visibility rule hides.
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final long _tmpDurationMs;
        // duration_ms is a primitive long with no null check, unlike the nullable duration on
        // tracks.
        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        final String _tmpCoverTrackId;
        if (_stmt.isNull(_columnIndexOfCoverTrackId)) {
          _tmpCoverTrackId = null;
        } else {
          // cover_track_id is the album's stored cover. This reader does not check that the track
          // it names is visible.
          _tmpCoverTrackId = _stmt.getText(_columnIndexOfCoverTrackId);
        }
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final Long _tmpFirstAddedAt;
        if (_stmt.isNull(_columnIndexOfFirstAddedAt)) {
          _tmpFirstAddedAt = null;
        } else {
          _tmpFirstAddedAt = _stmt.getLong(_columnIndexOfFirstAddedAt);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final String _tmpGenreSort;
        if (_stmt.isNull(_columnIndexOfGenreSort)) {
          _tmpGenreSort = null;
        } else {
          _tmpGenreSort = _stmt.getText(_columnIndexOfGenreSort);
        }
        final Long _tmpLastAddedAt;
        if (_stmt.isNull(_columnIndexOfLastAddedAt)) {
          _tmpLastAddedAt = null;
        } else {
          _tmpLastAddedAt = _stmt.getLong(_columnIndexOfLastAddedAt);
        }
        // Arguments follow the AlbumEntity constructor order. Several adjacent parameters are
        // Strings, so swapping two of them would still compile.
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      // An empty list means there are no visible albums, or offset is at or past countAlbums.
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same reader as _fetchAlbumsByAddedPage: limit at 1, offset at 2, columns by name.
   */
  private static List _fetchAlbumsByGenrePage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // limit and offset count all visible albums, including those without a genre_sort.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = getColumnIndexOrThrow(_stmt, "first_added_at");
      // genre is the display value. genre_sort, looked up next, is what the page orders on.
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = getColumnIndexOrThrow(_stmt, "last_added_at");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumEntity _item;
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpTitleKey;
        _tmpTitleKey = _stmt.getText(_columnIndexOfTitleKey);
        final String _tmpDisplayArtist;
        _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        final boolean _tmpMultipleArtists;
        final int _tmp;
        // Nonzero reads as true, as in the other album readers.
        _tmp = (int) (_stmt.getLong(_columnIndexOfMultipleArtists));
        _tmpMultipleArtists = _tmp != 0;
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final long _tmpDurationMs;
        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        final String _tmpCoverTrackId;
        if (_stmt.isNull(_columnIndexOfCoverTrackId)) {
          _tmpCoverTrackId = null;
        } else {
          _tmpCoverTrackId = _stmt.getText(_columnIndexOfCoverTrackId);
        }
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final Long _tmpFirstAddedAt;
        if (_stmt.isNull(_columnIndexOfFirstAddedAt)) {
          _tmpFirstAddedAt = null;
        } else {
          _tmpFirstAddedAt = _stmt.getLong(_columnIndexOfFirstAddedAt);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          // genre and genre_sort are checked separately, so either can be null while the other is
          // set.
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final String _tmpGenreSort;
        if (_stmt.isNull(_columnIndexOfGenreSort)) {
          _tmpGenreSort = null;
        } else {
          // An album with genre_sort '' gets '' here, and one with NULL gets null. The SQL puts ''
          // ahead of every genre and NULL after all of them.
          _tmpGenreSort = _stmt.getText(_columnIndexOfGenreSort);
        }
        final Long _tmpLastAddedAt;
        if (_stmt.isNull(_columnIndexOfLastAddedAt)) {
          _tmpLastAddedAt = null;
        } else {
          _tmpLastAddedAt = _stmt.getLong(_columnIndexOfLastAddedAt);
        }
        // Argument order must match the AlbumEntity constructor.
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same reader as _fetchAlbumsByAddedPage: limit at 1, offset at 2, columns by name.
   */
  private static List _fetchAlbumsByTitlePage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // Example: limit 40 and offset 0 return the first 40 visible albums by title_sort.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      // The same stored title_letter that fetchAlbumLetters groups on.
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = getColumnIndexOrThrow(_stmt, "last_added_at");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumEntity _item;
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpTitle;
        // title is the display title. Ordering uses title_sort, not this value.
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpTitleKey;
        _tmpTitleKey = _stmt.getText(_columnIndexOfTitleKey);
        final String _tmpDisplayArtist;
        _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        final boolean _tmpMultipleArtists;
        final int _tmp;
        // Nonzero reads as true.
        _tmp = (int) (_stmt.getLong(_columnIndexOfMultipleArtists));
        _tmpMultipleArtists = _tmp != 0;
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final long _tmpDurationMs;
        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        final String _tmpCoverTrackId;
        if (_stmt.isNull(_columnIndexOfCoverTrackId)) {
          _tmpCoverTrackId = null;
        } else {
          _tmpCoverTrackId = _stmt.getText(_columnIndexOfCoverTrackId);
        }
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final Long _tmpFirstAddedAt;
        if (_stmt.isNull(_columnIndexOfFirstAddedAt)) {
          _tmpFirstAddedAt = null;
        } else {
          _tmpFirstAddedAt = _stmt.getLong(_columnIndexOfFirstAddedAt);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final String _tmpGenreSort;
        if (_stmt.isNull(_columnIndexOfGenreSort)) {
          _tmpGenreSort = null;
        } else {
          _tmpGenreSort = _stmt.getText(_columnIndexOfGenreSort);
        }
        final Long _tmpLastAddedAt;
        if (_stmt.isNull(_columnIndexOfLastAddedAt)) {
          _tmpLastAddedAt = null;
        } else {
          _tmpLastAddedAt = _stmt.getLong(_columnIndexOfLastAddedAt);
        }
        // Argument order must match the AlbumEntity constructor.
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same reader as _fetchAlbumsByAddedPage: limit at 1, offset at 2, columns by name.
   */
  private static List _fetchAlbumsByArtistPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // limit and offset count albums ordered by artist_sort, so one artist's albums may span two
      // pages.
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      final int _columnIndexOfAlbumKey = getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = getColumnIndexOrThrow(_stmt, "cover_track_id");
      // artist_sort is this page's first sort key and is read without a null check.
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = getColumnIndexOrThrow(_stmt, "last_added_at");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumEntity _item;
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(_columnIndexOfAlbumKey);
        final String _tmpTitle;
        _tmpTitle = _stmt.getText(_columnIndexOfTitle);
        final String _tmpTitleKey;
        _tmpTitleKey = _stmt.getText(_columnIndexOfTitleKey);
        final String _tmpDisplayArtist;
        // display_artist is copied as stored. The multiple_artists flag is read from its own
        // column, independently of this text.
        _tmpDisplayArtist = _stmt.getText(_columnIndexOfDisplayArtist);
        final boolean _tmpMultipleArtists;
        final int _tmp;
        // Nonzero reads as true.
        _tmp = (int) (_stmt.getLong(_columnIndexOfMultipleArtists));
        _tmpMultipleArtists = _tmp != 0;
        final Integer _tmpYear;
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final long _tmpDurationMs;
        _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
        final String _tmpCoverTrackId;
        if (_stmt.isNull(_columnIndexOfCoverTrackId)) {
          _tmpCoverTrackId = null;
        } else {
          _tmpCoverTrackId = _stmt.getText(_columnIndexOfCoverTrackId);
        }
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpTitleSort;
        _tmpTitleSort = _stmt.getText(_columnIndexOfTitleSort);
        final String _tmpTitleLetter;
        _tmpTitleLetter = _stmt.getText(_columnIndexOfTitleLetter);
        final Long _tmpFirstAddedAt;
        if (_stmt.isNull(_columnIndexOfFirstAddedAt)) {
          _tmpFirstAddedAt = null;
        } else {
          _tmpFirstAddedAt = _stmt.getLong(_columnIndexOfFirstAddedAt);
        }
        final String _tmpGenre;
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final String _tmpGenreSort;
        if (_stmt.isNull(_columnIndexOfGenreSort)) {
          _tmpGenreSort = null;
        } else {
          _tmpGenreSort = _stmt.getText(_columnIndexOfGenreSort);
        }
        final Long _tmpLastAddedAt;
        if (_stmt.isNull(_columnIndexOfLastAddedAt)) {
          _tmpLastAddedAt = null;
        } else {
          _tmpLastAddedAt = _stmt.getLong(_columnIndexOfLastAddedAt);
        }
        // Argument order must match the AlbumEntity constructor.
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Same positional layout and null rules as _fetchTrackArtistAlbums. The artist key is bound at
   * index 1.
   */
  private static List _fetchArtistAlbums(String _sql, String artistKey,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // The key is matched against aa.artist_key and reaches t.artist_key only through the join.
      // An artist with no artist_album rows therefore gets an empty list, even when tracks carry
      // its key.
      _stmt.bindText(_argIndex, artistKey);
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final AlbumSummary _item;
        final String _tmpAlbumCanon;
        _tmpAlbumCanon = _stmt.getText(0);
        final String _tmpAlbumKey;
        _tmpAlbumKey = _stmt.getText(1);
        final String _tmpTitle;
        if (_stmt.isNull(2)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _stmt.getText(2);
        }
        final Integer _tmpYear;
        if (_stmt.isNull(3)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(3));
        }
        final int _tmpTrackCount;
        // Counts only this artist's own tracks in the album. Example: 8 visible tracks, 3 of them
        // with this artist_key, give 3.
        _tmpTrackCount = (int) (_stmt.getLong(4));
        final String _tmpCoverTrackId;
        if (_stmt.isNull(5)) {
          _tmpCoverTrackId = null;
        } else {
          _tmpCoverTrackId = _stmt.getText(5);
        }
        final String _tmpAlbumSort;
        _tmpAlbumSort = _stmt.getText(6);
        _item = new AlbumSummary(_tmpAlbumCanon,_tmpAlbumKey,_tmpTitle,_tmpYear,_tmpTrackCount,_tmpCoverTrackId,_tmpAlbumSort);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Binds the artist keys from 1 upward in list order. It reads positions 0, 1 and 2 as key,
   * tracks and albums, so the select list must keep that order.
   */
  private static List _countByArtistKeys(String _sql, List artistKeys,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      // One placeholder per artist key, bound in list order.
      final Iterator _iterator = artistKeys.iterator();
      int _argIndex = 1;
      while (_iterator.hasNext()) {
        _stmt.bindText(_argIndex, (String) _iterator.next());
        _argIndex++;
      }
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final ArtistCountRow _item;
        final String _tmpKey;
        _tmpKey = _stmt.getText(0);
        final int _tmpTracks;
        // tracks is COUNT(*) over the visible tracks whose artist_key matches, narrowed from long
        // to int.
        _tmpTracks = (int) (_stmt.getLong(1));
        final int _tmpAlbums;
        _tmpAlbums = (int) (_stmt.getLong(2));
        _item = new ArtistCountRow(_tmpKey,_tmpTracks,_tmpAlbums);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Reads letter at 0 and count at 1. One row per stored artist letter.
   */
  private static List _fetchArtistLetters(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // An artist counts once under its stored letter, however many visible tracks it has.
        _tmpLetter = _stmt.getText(0);
        final int _tmpCount;
        _tmpCount = (int) (_stmt.getLong(1));
        _item = new LetterCount(_tmpLetter,_tmpCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * Columns are resolved by name once before the loop, so ar.* may change column order without
   * breaking this. Every name below must exist in the result, or the lookup throws before any row
   * is read. All six fields are read without null checks.
   */
  private static List _fetchArtistsPage(String _sql, int limit, int offset,
      SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, (long) (limit));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, (long) (offset));
      // artist_key is also the key that the EXISTS test compares with t.artist_key.
      final int _columnIndexOfArtistKey = getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfDisplayName = getColumnIndexOrThrow(_stmt, "display_name");
      final int _columnIndexOfArtistSort = getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfLetter = getColumnIndexOrThrow(_stmt, "letter");
      final int _columnIndexOfTrackCount = getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfAlbumCount = getColumnIndexOrThrow(_stmt, "album_count");
      final List _result = new ArrayList();
      while (_stmt.step()) {
        final ArtistEntity _item;
        final String _tmpArtistKey;
        _tmpArtistKey = _stmt.getText(_columnIndexOfArtistKey);
        final String _tmpDisplayName;
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(_columnIndexOfArtistSort);
        final String _tmpLetter;
        _tmpLetter = _stmt.getText(_columnIndexOfLetter);
        final int _tmpTrackCount;
        // track_count and album_count are the stored artist values, not recounted from visible
        // tracks. They can therefore differ from what countByArtistKeys reports for the same key.
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final int _tmpAlbumCount;
        _tmpAlbumCount = (int) (_stmt.getLong(_columnIndexOfAlbumCount));
        _item = new ArtistEntity(_tmpArtistKey,_tmpDisplayName,_tmpArtistSort,_tmpLetter,_tmpTrackCount,_tmpAlbumCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  /**
   * A single step runs the DELETE. It returns Unit.INSTANCE because the callback must produce a
   * value, and the statement is closed even if step throws.
   */
  private static Unit _clearAll_offline_track(String _sql, SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      // One step is enough for a DELETE, which yields no rows.
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  @Override
  public List fetchTracksByAddedPage(int limit, int offset) {
    // Newest added_at first. t.id breaks ties between tracks added at the same instant, so that
    // offset paging neither skips nor repeats them.
    final String _sql = "SELECT t.* FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY t.added_at DESC, t.id LIMIT ? OFFSET ?";
    // Reads pass the flag pair true, false; the two writes pass false, true. The lambda runs the
    // statement on the connection it is given and returns the built list.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The lambda captures limit and offset and passes them on unchanged. The helper binds them
      // to the two ? in the SQL.
      return _fetchTracksByAddedPage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchTracksByAlbumPage(int limit, int offset) {
    // SQLite sorts NULL before any value in ascending order. Tracks without display_disc_no or
    // display_track_no therefore come first within an album, unlike the cover subqueries, which
    // push them last with IS NULL. t.id is the final tiebreak, so equal sort keys keep one order
    // between page requests.
    final String _sql = "SELECT t.* FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY t.album_sort, t.display_disc_no, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?";
    // performBlocking returns whatever the helper returns, cast here to a raw List of TrackEntity.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchTracksByAlbumPage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchTracksByArtistPage(int limit, int offset) {
    // Artist, then album, then disc and track number, then title_sort, with t.id as the last
    // tiebreak so that page boundaries stay repeatable.
    final String _sql = "SELECT t.* FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY t.artist_sort, t.album_sort, t.display_disc_no, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?";
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The helper maps columns exactly as the other track pages do. Only the ORDER BY
      // distinguishes this page.
      return _fetchTracksByArtistPage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchTracksByTitlePage(int limit, int offset) {
    // title_sort then t.id, so tracks with equal titles keep one order across pages. With limit 50
    // and offset 100 the call returns rows 101 to 150 of this order. In SQLite a negative limit
    // means no upper bound.
    final String _sql = "SELECT t.* FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?";
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Example: limit 50 with offset 0, then offset 50, walks the visible tracks in title_sort
      // order without gaps or repeats, as long as the tables do not change between calls.
      return _fetchTracksByTitlePage(_sql, limit, offset, _connection);
    });
  }

  /**
   * Albums for one track artist. It filters on track_artist_key, while fetchArtistAlbums filters
   * on artist_album and artist_key.
   */
  @Override
  public List fetchTrackArtistAlbums(String artistKey) {
    // MIN picks one value per album_canon group, so mixed tags collapse to the smallest album_key,
    // display_album and album_sort. The ORDER BY puts groups that have a year first, by year, then
    // album_sort and album_canon, so albums from 1999 and 2001 precede one with no year. In the
    // cover subquery, the unary + on c.playable stops SQLite from using an index for that term.
    // Candidates without a remote_id rank first, then by disc and track number with NULLs last,
    // then by id.
    final String _sql = "SELECT t.album_canon AS album_canon, MIN(t.album_key) AS album_key, MIN(t.display_album) AS title, MIN(CASE WHEN t.display_year BETWEEN 1000 AND 9999 THEN t.display_year END) AS year, COUNT(*) AS track_count, (SELECT c.id FROM track c WHERE c.album_canon = t.album_canon AND +c.playable = 1   AND (c.cover_hash IS NOT NULL OR c.cover_url IS NOT NULL OR c.remote_id IS NOT NULL)   ORDER BY c.remote_id IS NOT NULL, c.display_disc_no IS NULL, c.display_disc_no, c.display_track_no IS NULL, c.display_track_no, c.id   LIMIT 1) AS cover_track_id, MIN(t.album_sort) AS album_sort FROM track t WHERE t.track_artist_key = ? AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.album_canon ORDER BY year IS NULL, year, album_sort, album_canon";
    // In Room's performBlocking the two flags are isReadOnly and inTransaction, so every read here
    // runs read-only and outside a transaction. The helper's list becomes the call's result.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchTrackArtistAlbums(_sql, artistKey, _connection);
    });
  }

  /**
   * First-letter index for track artists.
   */
  @Override
  public List fetchTrackArtistLetters() {
    // Takes the first character of track_artist_sort once per (sort, key) group, so the letter
    // counts sum to countTrackArtists. For example, 'abba' gives 'a'.
    final String _sql = "SELECT substr(s, 1, 1) AS letter, COUNT(*) AS count FROM (SELECT t.track_artist_sort AS s FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) AND t.track_artist_key IS NOT NULL GROUP BY t.track_artist_sort, t.track_artist_key) GROUP BY 1";
    // The helper reads the letter at position 0 and the count at position 1, matching the SELECT
    // order of letter and count.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchTrackArtistLetters(_sql, _connection);
    });
  }

  @Override
  public List fetchTrackArtistsPage(int limit, int offset) {
    // Groups on the pair (track_artist_sort, track_artist_key). A key stored with two different
    // sort strings yields two rows. countTrackArtists and fetchTrackArtistLetters count the same
    // groups, so the page total matches them. album_count is the number of distinct album_canon
    // per group. Rows with a NULL track_artist_key are left out. The select order artist_key,
    // artist_sort, track_count, album_count must match reader positions 0 to 3.
    final String _sql = "SELECT t.track_artist_key AS artist_key, t.track_artist_sort AS artist_sort, COUNT(*) AS track_count, COUNT(DISTINCT t.album_canon) AS album_count FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) AND t.track_artist_key IS NOT NULL GROUP BY t.track_artist_sort, t.track_artist_key ORDER BY t.track_artist_sort, t.track_artist_key LIMIT ? OFFSET ?";
    // Returns TrackArtistRow objects. A page past the last group returns an empty list.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchTrackArtistsPage(_sql, limit, offset, _connection);
    });
  }

  /**
   * First-letter index for genres over albums with a non-empty genre.
   */
  @Override
  public List fetchGenreLetters() {
    // genre_sort > '' drops both NULL and empty values, since a comparison with NULL is not true.
    // The letter is substr(genre_sort, 1, 1), so 'rock' gives 'r'. The filter matches
    // countGenreAlbums, so the letter counts sum to that count.
    final String _sql = "SELECT substr(a.genre_sort, 1, 1) AS letter, COUNT(*) AS count FROM album a WHERE a.genre_sort > '' AND EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) GROUP BY 1";
    // The EXISTS subquery counts an album only when at least one of its tracks is visible. An
    // album whose only tracks are remote and missing from offline_track is left out.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchGenreLetters(_sql, _connection);
    });
  }

  @Override
  public List fetchAlbumLetters() {
    // Uses the stored title_letter over the same album set as countAlbums, so the letter counts
    // sum to countAlbums.
    final String _sql = "SELECT a.title_letter AS letter, COUNT(*) AS count FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) GROUP BY a.title_letter";
    // Unlike fetchGenreLetters, no substr is applied. The stored album title_letter is the group
    // key, taken as the album row holds it.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchAlbumLetters(_sql, _connection);
    });
  }

  /**
   * Counts visible tracks per album key for a caller-supplied set of keys.
   */
  @Override
  public List countTracksByAlbumKeys(List albumKeys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT t.album_key AS a, COUNT(*) AS count FROM track t WHERE t.album_key IN (");
    // appendPlaceholders writes one ? per key, separated by commas. Three keys give 'IN (?,?,?',
    // and the next append adds the closing parenthesis.
    StringUtil.appendPlaceholders(_stringBuilder, albumKeys.size());
    // The IN list gets exactly albumKeys.size() placeholders, and the reader binds the keys in the
    // same list order. An empty list yields "IN ()", which SQLite accepts as always false, so the
    // result is an empty list. The number of keys is bounded by SQLite's host parameter limit. A
    // key with no visible track produces no row rather than a zero count. Duplicate keys collapse
    // into one group.
    final String _sql = _stringBuilder.append(") AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.album_key").toString();
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The same albumKeys list that sized the placeholders is passed to the helper, so the number
      // of binds matches the SQL.
      return _countTracksByAlbumKeys(_sql, albumKeys, _connection);
    });
  }

  @Override
  public List fetchAlbumsByAddedPage(int limit, int offset) {
    // last_added_at DESC puts albums with a NULL last_added_at at the end, because SQLite treats
    // NULL as the smallest value. album_key is the final tiebreak for stable pages.
    final String _sql = "SELECT a.* FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) ORDER BY a.last_added_at DESC, a.title_sort, a.artist_sort, a.album_key LIMIT ? OFFSET ?";
    // This page uses the same EXISTS test as countAlbums, so offsets 0 through countAlbums - 1
    // cover every visible album once.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchAlbumsByAddedPage(_sql, limit, offset, _connection);
    });
  }

  /**
   * Albums ordered by genre, with albums lacking a genre placed at the end.
   */
  @Override
  public List fetchAlbumsByGenrePage(int limit, int offset) {
    // Unlike countGenreAlbums, this page keeps albums with a NULL or empty genre_sort. NULL ones
    // go last through "IS NULL", and an empty string sorts before every non-empty genre. The page
    // total therefore exceeds countGenreAlbums when such albums exist.
    final String _sql = "SELECT a.* FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) ORDER BY a.genre_sort IS NULL, a.genre_sort, a.title_sort, a.artist_sort, a.album_key LIMIT ? OFFSET ?";
    // Example: albums with genre_sort 'jazz', 'rock', '' and NULL come back in the order '',
    // 'jazz', 'rock', NULL.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchAlbumsByGenrePage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchAlbumsByTitlePage(int limit, int offset) {
    // An album is listed when at least one visible track carries its album_key. title_sort,
    // artist_sort and then album_key give a total order for offset paging.
    final String _sql = "SELECT a.* FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) ORDER BY a.title_sort, a.artist_sort, a.album_key LIMIT ? OFFSET ?";
    // Example: two albums with one title_sort are ordered by artist_sort, and if that is equal
    // too, by album_key.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchAlbumsByTitlePage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchAlbumsByArtistPage(int limit, int offset) {
    // Ordered by artist_sort, then title_sort, then album_key. The visibility test is the same
    // EXISTS as countAlbums, so the pages cover exactly countAlbums rows.
    final String _sql = "SELECT a.* FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) ORDER BY a.artist_sort, a.title_sort, a.album_key LIMIT ? OFFSET ?";
    // An artist's albums come out by title_sort within one artist_sort, so they form one run
    // across consecutive pages.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchAlbumsByArtistPage(_sql, limit, offset, _connection);
    });
  }

  /**
   * Albums for one artist, taken through the artist_album link table.
   */
  @Override
  public List fetchArtistAlbums(String artistKey) {
    // Starts from artist_album rows for the bound key and joins only tracks that match both
    // album_canon and artist_key. A track in the same album under another artist_key adds nothing
    // to track_count here. The year window, cover subquery, ordering and column positions are the
    // same as in fetchTrackArtistAlbums, and its reader shares the 0 to 6 layout. The cover
    // subquery still looks across every track of the album_canon, whatever its artist_key.
    final String _sql = "SELECT t.album_canon AS album_canon, MIN(t.album_key) AS album_key, MIN(t.display_album) AS title, MIN(CASE WHEN t.display_year BETWEEN 1000 AND 9999 THEN t.display_year END) AS year, COUNT(*) AS track_count, (SELECT c.id FROM track c WHERE c.album_canon = t.album_canon AND +c.playable = 1   AND (c.cover_hash IS NOT NULL OR c.cover_url IS NOT NULL OR c.remote_id IS NOT NULL)   ORDER BY c.remote_id IS NOT NULL, c.display_disc_no IS NULL, c.display_disc_no, c.display_track_no IS NULL, c.display_track_no, c.id   LIMIT 1) AS cover_track_id, MIN(t.album_sort) AS album_sort FROM artist_album aa JOIN track t ON t.album_canon = aa.album_canon AND t.artist_key = aa.artist_key WHERE aa.artist_key = ? AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.album_canon ORDER BY year IS NULL, year, album_sort, album_canon";
    // A track joins only when both its album_canon and its artist_key match the artist_album row.
    // An album_canon linked to this artist therefore contributes only the tracks that carry this
    // artist_key.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Read-only call like the other lookups. The reader maps positions 0 to 6 into AlbumSummary.
      return _fetchArtistAlbums(_sql, artistKey, _connection);
    });
  }

  /**
   * Visible track and album counts per artist key for a caller-supplied set of keys.
   */
  @Override
  public List countByArtistKeys(List artistKeys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT t.artist_key AS k, COUNT(*) AS tracks, COUNT(DISTINCT t.album_canon) AS albums FROM track t WHERE t.artist_key IN (");
    // Two keys give 'IN (?,?', and the closing parenthesis comes with the rest of the SQL in the
    // next append.
    StringUtil.appendPlaceholders(_stringBuilder, artistKeys.size());
    // Same placeholder rule as countTracksByAlbumKeys: one per key, bound in list order, an empty
    // list giving no rows. This groups by t.artist_key, not track_artist_key. tracks counts rows
    // and albums counts distinct album_canon, so an artist with 5 tracks over 2 albums gives (5,
    // 2). Keys with no visible track are absent from the result.
    final String _sql = _stringBuilder.append(") AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.artist_key").toString();
    // The same artistKeys list that sized the placeholders is bound by the helper, one key per
    // index starting at 1.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countByArtistKeys(_sql, artistKeys, _connection);
    });
  }

  @Override
  public List fetchArtistLetters() {
    // Uses the stored ar.letter, not a substring, over the same artist set as countArtists, so the
    // counts sum to it.
    final String _sql = "SELECT ar.letter AS letter, COUNT(*) AS count FROM artist ar WHERE EXISTS (SELECT 1 FROM track t WHERE t.artist_key = ar.artist_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) GROUP BY ar.letter";
    // The letter is taken from the artist row and not recomputed from artist_sort, so artists with
    // equal stored letters group together.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchArtistLetters(_sql, _connection);
    });
  }

  @Override
  public List fetchArtistsPage(int limit, int offset) {
    // An artist is listed when some visible track has its artist_key. artist_key is the final
    // tiebreak. The rows are the same set that countArtists counts.
    final String _sql = "SELECT ar.* FROM artist ar WHERE EXISTS (SELECT 1 FROM track t WHERE t.artist_key = ar.artist_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))) ORDER BY ar.artist_sort, ar.artist_key LIMIT ? OFFSET ?";
    // limit and offset count artists in artist_sort, artist_key order. The reader maps columns by
    // name.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchArtistsPage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public void clearAll() {
    // Empties offline_track. Every remote track then drops out of all counts, letters and pages in
    // this class until upsert adds its id back.
    final String _sql = "DELETE FROM offline_track";
    // The two writes in this class, clearAll and upsert, pass the flag pair false, true. Every
    // read passes true, false.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The DELETE runs on the connection that performBlocking supplies. Afterwards
      // fetchOfflineTrackIds yields an empty list, and countTracks counts only playable tracks
      // whose origin is not 'remote'.
      return _clearAll_offline_track(_sql, _connection);
    });
  }

  @Override
  public int countAlbums() {
    // Counts albums with at least one visible track. When offline_track empties, albums made only
    // of remote tracks drop out.
    final String _sql = "SELECT COUNT(*) FROM album a WHERE EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)))";
    // The callback yields a boxed int, which is unboxed by this cast. If it ever returned null,
    // the unboxing would throw.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Example: 10 albums, 3 of them made only of remote tracks absent from offline_track, give
      // 7.
      return _countAlbums(_sql, _connection);
    });
  }

  /**
   * Counts visible albums that have a non-empty genre_sort.
   */
  @Override
  public int countGenreAlbums() {
    // Same album set as fetchGenreLetters, excluding NULL and empty genre_sort.
    // fetchAlbumsByGenrePage still pages over all visible albums.
    final String _sql = "SELECT COUNT(*) FROM album a WHERE a.genre_sort > '' AND EXISTS (SELECT 1 FROM track t WHERE t.album_key = a.album_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)))";
    // Example: 7 visible albums, 2 with a NULL genre_sort and 1 with '', give 4.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countGenreAlbums(_sql, _connection);
    });
  }

  @Override
  public int countArtists() {
    // Same artist set as fetchArtistsPage and fetchArtistLetters.
    final String _sql = "SELECT COUNT(*) FROM artist ar WHERE EXISTS (SELECT 1 FROM track t WHERE t.artist_key = ar.artist_key AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)))";
    // An artist counts when any visible track carries its artist_key, even if that artist's other
    // tracks are hidden.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countArtists(_sql, _connection);
    });
  }

  /**
   * Counts favorited visible tracks.
   */
  @Override
  public int countFavorites() {
    // In SQLite a CROSS JOIN keeps the left table as the outer loop, so the scan walks track_user
    // rows and looks tracks up by user_key. Each track sharing a favorited user_key is counted, so
    // two tracks with one user_key add 2. The result must match the rows fetchFavoritesPage
    // returns and the sum of fetchFavoriteLetters.
    final String _sql = "SELECT COUNT(*) FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.favorite = 1 AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))";
    // A favorite row whose user_key matches no visible track adds nothing. Favorites of unplayable
    // tracks, or of remote tracks missing from offline_track, therefore drop out of the count.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countFavorites(_sql, _connection);
    });
  }

  @Override
  public int countTracks() {
    // Same track set as the four track page queries and fetchTrackLetters.
    final String _sql = "SELECT COUNT(*) FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))";
    // Example: 100 playable local tracks plus 20 playable remote ones, 5 of them in offline_track,
    // give 105.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countTracks(_sql, _connection);
    });
  }

  /**
   * Counts distinct (sort, key) track-artist groups.
   */
  @Override
  public int countTrackArtists() {
    // Counts groups, not tracks. Key K with sort 'abba' on two tracks and 'Abba' on one counts as
    // 2 artists, matching the rows fetchTrackArtistsPage pages through.
    final String _sql = "SELECT COUNT(*) FROM (SELECT 1 FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) AND t.track_artist_key IS NOT NULL GROUP BY t.track_artist_sort, t.track_artist_key)";
    // Tracks with a NULL track_artist_key belong to no group and are not counted.
    return (int) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countTrackArtists(_sql, _connection);
    });
  }

  /**
   * First-letter index for favorites.
   */
  @Override
  public List fetchFavoriteLetters() {
    // Same rows as countFavorites, grouped by title_letter, so the sums agree.
    final String _sql = "SELECT t.title_letter AS letter, COUNT(*) AS count FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.favorite = 1 AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.title_letter";
    // The letter is the track's stored title_letter, so favorites with equal stored letters form
    // one group.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchFavoriteLetters(_sql, _connection);
    });
  }

  @Override
  public List fetchFavoritesPage(int limit, int offset) {
    // Same rows as countFavorites, ordered by title_sort with t.id as tiebreak.
    final String _sql = "SELECT t.* FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.favorite = 1 AND t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?";
    // limit and offset count joined favorite rows, so each track that shares a favorited user_key
    // takes its own slot in the paging.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchFavoritesPage(_sql, limit, offset, _connection);
    });
  }

  @Override
  public List fetchOfflineTrackIds() {
    // The only read not filtered by the visibility rule. It lists the raw ids in offline_track in
    // id order, including ids that have no track row.
    final String _sql = "SELECT id FROM offline_track ORDER BY id";
    // Read-only call that returns the ids in offline_track at call time, with no track lookup.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchOfflineTrackIds(_sql, _connection);
    });
  }

  @Override
  public void upsert(List rows) {
    // Same write flag pair as clearAll. The list is handed to the insert adapter as given, in one
    // call on one connection.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The lambda passes this dao so the static helper can reach the adapter field. The helper's
      // Unit result is discarded.
      return _upsert_offlineTrack(this, rows, _connection);
    });
  }

  /**
   * Visible item count per playlist, hidden tracks included.
   */
  @Override
  public List countPlaylistTracks() {
    // Playlist queries admit media_kind = 'hidden' even when playable is 0, which no other query
    // here does. They still require the offline_track test for remote tracks. Only playlists with
    // at least one such item get a row; an empty playlist is simply absent, not reported as 0. The
    // playlist id comes back in the column named a so that it fits AlbumKeyRow. CROSS JOIN keeps
    // playlist_item as the outer loop.
    final String _sql = "SELECT pi.playlist_id AS a, COUNT(*) AS count FROM playlist_item pi CROSS JOIN track t ON t.user_key = pi.user_key WHERE (t.playable = 1 OR t.media_kind = 'hidden') AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY pi.playlist_id";
    // Example: a playlist of 5 items, 2 of which point at remote tracks missing from
    // offline_track, reports 3.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _countPlaylistTracks(_sql, _connection);
    });
  }

  /**
   * Track ids of one playlist in position order, without paging.
   */
  @Override
  public List fetchPlaylistTrackIds(String playlistId) {
    // Ordered by pi.position. One playlist_item whose user_key matches two visible tracks yields
    // both ids. Hidden tracks are included as in countPlaylistTracks.
    final String _sql = "SELECT t.id FROM playlist_item pi JOIN track t ON t.user_key = pi.user_key WHERE pi.playlist_id = ? AND (t.playable = 1 OR t.media_kind = 'hidden') AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY pi.position";
    // No LIMIT here, so the whole playlist is read in one statement. The list length equals the
    // number of matching items.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchPlaylistTrackIds(_sql, playlistId, _connection);
    });
  }

  /**
   * One page of a playlist's tracks in position order.
   */
  @Override
  public List fetchPlaylistTracksPage(String playlistId, int limit, int offset) {
    // Bind order is playlistId, then limit, then offset, matching the three ? in the text.
    // Ordering is by pi.position alone. The reader binds these at indexes 1, 2 and 3.
    final String _sql = "SELECT t.* FROM playlist_item pi JOIN track t ON t.user_key = pi.user_key WHERE pi.playlist_id = ? AND (t.playable = 1 OR t.media_kind = 'hidden') AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) ORDER BY pi.position LIMIT ? OFFSET ?";
    // Example: playlistId 'p1' with limit 10 and offset 10 returns the second ten items of 'p1' in
    // position order.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchPlaylistTracksPage(_sql, playlistId, limit, offset, _connection);
    });
  }

  /**
   * First-letter index for all visible tracks.
   */
  @Override
  public List fetchTrackLetters() {
    // Groups the visible tracks by their stored title_letter, so the counts sum to countTracks.
    final String _sql = "SELECT t.title_letter AS letter, COUNT(*) AS count FROM track t WHERE t.playable = 1 AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o)) GROUP BY t.title_letter";
    // The SQL has no ORDER BY, so letters come in whatever order SQLite's grouping yields.
    return (List) DBUtil.performBlocking(__db, true, false, (_connection) -> {
      return _fetchTrackLetters(_sql, _connection);
    });
  }

  /**
   * Holder for static-style helpers.
   */
  public static final class Companion {
    /**
     * Private no-argument constructor. The public marker constructor delegates to it, and the
     * static Companion field is built through that one.
     */
    private Companion() {
    }

    /**
     * The marker argument is unused. It only gives this constructor a signature distinct from the
     * private one.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * No type converters are needed: hands out CollectionsKt.emptyList().
     */
    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return CollectionsKt.emptyList();
    }
  }
}
