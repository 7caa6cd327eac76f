/*
 * Implements the library browsing DAO over Room. Each overriding method runs its work through
 * DBUtil.performBlocking on the shared database: read-only and outside a transaction for queries,
 * writable and inside a transaction for writes. The connection then goes to a private static
 * helper that prepares one statement, binds it, steps it and closes it in finally. Reads return
 * letter counts, totals and LIMIT/OFFSET pages of albums, artists, track artists and genres;
 * several page methods share their filter with a count method, so that count is their total.
 * Writes go through adapters built once in the constructor, or through IN-list deletes whose
 * placeholders are sized to the key list.
 */
package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LibraryDaoImpl extends BrowseDao {
  // Exposes getRequiredConverters, whose empty list means no column here goes through a type
  // converter; every value is bound and read as text, long or null.
  public static final Companion Companion = new Companion();

  // The database handed to every performBlocking call; it supplies the connection and, for writes,
  // the transaction.
  private final RoomDatabase __db;

  // INSERT OR REPLACE adapter used by insertMembers through insertAlbumCanonMemberRows. It has no
  // state of its own, so one instance serves every call.
  private final EntityInsertAdapter __insertionAdapterOfAlbumCanonMemberEntity;

  // INSERT OR REPLACE adapter used by insertArtistAlbums through insertArtistAlbumRows.
  private final EntityInsertAdapter __insertionAdapterOfArtistAlbumEntity;

  // Each upsert adapter pairs a plain insert with an update keyed on the row's key. Room tries the
  // insert first and runs the update when the insert fails on a unique constraint, so a row is
  // either created or fully overwritten.
  private final EntityUpsertAdapter __upsertionAdapterOfAlbumEntity;

  private final EntityUpsertAdapter __upsertionAdapterOfArtistEntity;

  private final EntityUpsertAdapter __upsertionAdapterOfGenreEntity;

  // Builds every adapter once. None of the adapters holds a connection; each call passes the
  // connection in at use, so the same instances are reused for the life of the DAO.
  public LibraryDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    this.__insertionAdapterOfAlbumCanonMemberEntity = new AlbumCanonMemberInsertionAdapter();
    this.__insertionAdapterOfArtistAlbumEntity = new ArtistAlbumInsertionAdapter();
    this.__upsertionAdapterOfAlbumEntity = new EntityUpsertAdapter(new AlbumInsertionAdapter(), new AlbumUpdateAdapter());
    this.__upsertionAdapterOfArtistEntity = new EntityUpsertAdapter(new ArtistInsertionAdapter(), new ArtistUpdateAdapter());
    this.__upsertionAdapterOfGenreEntity = new EntityUpsertAdapter(new GenreInsertionAdapter(), new GenreUpdateAdapter());
  }

  // keys and genres pass straight to BrowseDao.replaceGenres. This override adds only the write
  // transaction around that call.
  @Override
  public void replaceGenres(final List<String> keys, final List<GenreEntity> genres) {
    // Runs the base implementation inside a write transaction.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // If the base method throws, performBlocking ends the transaction without committing, so no
      // part of the genre replacement is kept.
      super.replaceGenres(keys, genres);
      return Unit.INSTANCE;});
  }

  // Groups the artist's playable tracks by album_canon into AlbumSummary rows. Each MIN picks one
  // value per group: album_key and title are the smallest strings, and year is the smallest
  // display_year between 1000 and 9999. Tracks dated 0, 1998 and 2004 give 1998, while an album
  // whose only year is 0 gets NULL.
  @Override
  public List<AlbumSummary> albumsByTrackArtist(final String artistKey) {
    return (List<AlbumSummary>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // ORDER BY year IS NULL sorts false (0) before true (1), so dated albums come first by year,
      // undated ones last, and album_sort and then album_canon break ties. The cover subquery
      // scans every playable track of the album, not only this artist's. Among tracks with a
      // cover_hash, cover_url or remote_id, it prefers those without remote_id, then the lowest
      // disc and track numbers with missing numbers last, then the lowest id. The unary plus on
      // c.playable stops SQLite from using an index for that term.
      final String _sql = "SELECT t.album_canon AS album_canon, MIN(t.album_key) AS album_key, MIN(t.display_album) AS title, MIN(CASE WHEN t.display_year BETWEEN 1000 AND 9999 THEN t.display_year END) AS year, COUNT(*) AS track_count, (SELECT c.id FROM track c WHERE c.album_canon = t.album_canon AND +c.playable = 1   AND (c.cover_hash IS NOT NULL OR c.cover_url IS NOT NULL OR c.remote_id IS NOT NULL)   ORDER BY c.remote_id IS NOT NULL, c.display_disc_no IS NULL, c.display_disc_no, c.display_track_no IS NULL, c.display_track_no, c.id   LIMIT 1) AS cover_track_id, MIN(t.album_sort) AS album_sort FROM track t WHERE t.track_artist_key = ? AND t.playable = 1 GROUP BY t.album_canon ORDER BY year IS NULL, year, album_sort, album_canon";
      return queryAlbumSummariesByTrackArtist(_sql, artistKey, (SQLiteConnection) __connection);});
  }

  // Counts track artists per first character of track_artist_sort. The inner query first reduces
  // tracks to one row per (sort, key) pair, so an artist with 40 tracks adds 1, and two keys
  // sharing one sort string add 2. The outer GROUP BY 1 groups on the first selected column, the
  // letter.
  @Override
  public List<LetterCount> trackArtistLetters() {
    return (List<LetterCount>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // INDEXED BY forces the named index and makes prepare fail if that index does not exist. The
      // query has no ORDER BY, so letters come back in whatever order SQLite produces them.
      final String _sql = "SELECT substr(s, 1, 1) AS letter, COUNT(*) AS count FROM (SELECT track_artist_sort AS s FROM track INDEXED BY index_track_playable_track_artist_sort_track_artist_key_album_canon WHERE playable = 1 AND track_artist_key IS NOT NULL GROUP BY track_artist_sort, track_artist_key) GROUP BY 1";
      return queryTrackArtistLetterCounts(_sql, (SQLiteConnection) __connection);});
  }

  // Uses the same filter and grouping as trackArtistLetters and countAllTrackArtists, so paging through to the end
  // yields exactly countAllTrackArtists rows.
  @Override
  public List<TrackArtistRow> fetchPage(final int pageSize, final int offset) {
    return (List<TrackArtistRow>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // track_count counts the artist's playable tracks, and album_count counts the distinct
      // album_canon values among them; 12 tracks spread over 3 albums give 12 and 3. The ORDER BY
      // uses exactly the GROUP BY columns, so each group has one fixed position and consecutive
      // offsets neither repeat nor skip a group.
      final String _sql = "SELECT track_artist_key AS artist_key, track_artist_sort AS artist_sort, COUNT(*) AS track_count, COUNT(DISTINCT album_canon) AS album_count FROM track INDEXED BY index_track_playable_track_artist_sort_track_artist_key_album_canon WHERE playable = 1 AND track_artist_key IS NOT NULL GROUP BY track_artist_sort, track_artist_key ORDER BY track_artist_sort, track_artist_key LIMIT ? OFFSET ?";
      // offset is bound as the OFFSET, which is a row count and not a page number. pageSize 50 with
      // offset 100 returns rows 101 to 150.
      return queryTrackArtistPage(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  @Override
  protected void upsertAlbums(final List<AlbumEntity> albums) {
    // All albums go through the album upsert in one transaction. An album whose insert hits a
    // unique conflict is updated by album_key instead, with every column overwritten, including
    // nullable ones now bound as NULL.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {upsertAlbumRows(this, albums, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void upsertArtists(final List<ArtistEntity> artists) {
    // Same pattern for artists. A conflicting row is overwritten by artist_key, including its
    // track_count and album_count.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {upsertArtistRows(this, artists, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void upsertGenres(final List<GenreEntity> genres) {
    // Same pattern for genres. A conflicting row is overwritten by genre_key, so its display_name
    // and track_count take the new values.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {upsertGenreRows(this, genres, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  public List<LetterCount> genreLetters() {
    return (List<LetterCount>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Counts albums, not genre rows, by the first character of genre_sort. genre_sort > '' drops
      // both NULL and empty values, the same filter as albumsByGenrePage and
      // countAlbumsHavingGenre, so these counts sum to countAlbumsHavingGenre. There is no ORDER
      // BY.
      final String _sql = "SELECT substr(genre_sort, 1, 1) AS letter, COUNT(*) AS count FROM album WHERE genre_sort > '' GROUP BY 1";
      return queryGenreLetterCounts(_sql, (SQLiteConnection) __connection);});
  }

  @Override
  public List<String> albumKeysForTitleKeys(final List<String> titleKeys) {
    // The SQL text depends on the list size, so it is built outside the lambda with one ? per
    // title key; three keys give IN (?,?,?). Duplicate keys add placeholders but cannot duplicate
    // rows, because IN matches each album at most once.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT album_key FROM album WHERE title_key IN (");
    StringUtil.appendPlaceholders(_stringBuilder, titleKeys.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return (List<String>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {return queryAlbumKeysByTitleKeys(_sql, titleKeys, (SQLiteConnection) __connection);});
  }

  @Override
  public List<LetterCount> albumLetters() {
    return (List<LetterCount>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Uses the stored title_letter column rather than computing one. title_letter = '#'
      // evaluates to 0 or 1, so '#' sorts after every other letter, and the remaining letters are
      // ascending. Because GROUP BY includes every album, the counts sum to countAllAlbums.
      final String _sql = "SELECT title_letter AS letter, COUNT(*) AS count FROM album GROUP BY title_letter ORDER BY title_letter = '#', title_letter";
      return queryAlbumTitleLetterCounts(_sql, (SQLiteConnection) __connection);});
  }

  @Override
  public List<AlbumEntity> albumsByAddedPage(final int pageSize, final int offset) {
    return (List<AlbumEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Newest last_added_at comes first. SQLite treats NULL as smaller than any value, so albums
      // with no last_added_at fall to the end under DESC, still ordered among themselves by
      // title_sort, artist_sort and album_key. The query has no WHERE, so countAllAlbums is the
      // total here.
      final String _sql = "SELECT * FROM album ORDER BY last_added_at DESC, title_sort, artist_sort, album_key LIMIT ? OFFSET ?";
      return queryAlbumsByLastAdded(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  // Albums with a non-empty genre_sort, ordered by genre and then title. The filter matches
  // countAlbumsHavingGenre, so that count is the total these pages cover.
  @Override
  public List<AlbumEntity> albumsByGenrePage(final int pageSize, final int offset) {
    return (List<AlbumEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Within one genre_sort, rows follow title_sort, then artist_sort, with album_key as the
      // last tie-breaker. The genre column itself is not filtered, only genre_sort.
      final String _sql = "SELECT * FROM album WHERE genre_sort > '' ORDER BY genre_sort, title_sort, artist_sort, album_key LIMIT ? OFFSET ?";
      return queryGenreAlbums(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  // All albums in title_sort order. countAllAlbums gives the total.
  @Override
  public List<AlbumEntity> fetchTitlePage(final int pageSize, final int offset) {
    return (List<AlbumEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // The order is title_sort, then artist_sort, then album_key, with no filter. pageSize 25 at
      // offset 75 returns the fourth page of 25 albums.
      final String _sql = "SELECT * FROM album ORDER BY title_sort, artist_sort, album_key LIMIT ? OFFSET ?";
      return queryAlbumsByTitleSort(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  @Override
  public List<AlbumEntity> albumsByArtistPage(final int pageSize, final int offset) {
    return (List<AlbumEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // The same rows as fetchTitlePage with the first two sort keys swapped: artist_sort keeps an
      // artist's albums together, and title_sort orders them within that artist. Since there is no
      // WHERE, countAllAlbums is the total here as well.
      final String _sql = "SELECT * FROM album ORDER BY artist_sort, title_sort, album_key LIMIT ? OFFSET ?";
      return queryAlbumsByArtistSort(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  // Only albums whose genre_sort is NULL. An album with genre_sort '' fails both this IS NULL test
  // and the > '' test of albumsByGenrePage, so it appears in neither list.
  @Override
  public List<AlbumEntity> albumsWithoutGenrePage(final int pageSize, final int offset) {
    return (List<AlbumEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Apart from the filter, the ordering matches fetchTitlePage. No count method in this class
      // uses the IS NULL filter, so a page with fewer than pageSize rows is the only sign that
      // this list has ended.
      final String _sql = "SELECT * FROM album WHERE genre_sort IS NULL ORDER BY title_sort, artist_sort, album_key LIMIT ? OFFSET ?";
      return queryAlbumsWithoutGenre(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  // Same columns and ordering as albumsByTrackArtist, but albums come from artist_album links. A track
  // counts only if both its album_canon and its artist_key match a link row for this artist.
  @Override
  public List<AlbumSummary> findByKey(final String artistKey) {
    return (List<AlbumSummary>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // The join keeps only tracks whose artist_key, not track_artist_key as in
      // albumsByTrackArtist, equals the linked artist. track_count counts joined rows, so it
      // relies on each (artist_key, album_canon) link appearing once in artist_album. The cover
      // subquery still looks at every playable track of the album.
      final String _sql = "SELECT t.album_canon AS album_canon, MIN(t.album_key) AS album_key, MIN(t.display_album) AS title, MIN(CASE WHEN t.display_year BETWEEN 1000 AND 9999 THEN t.display_year END) AS year, COUNT(*) AS track_count, (SELECT c.id FROM track c WHERE c.album_canon = t.album_canon AND +c.playable = 1   AND (c.cover_hash IS NOT NULL OR c.cover_url IS NOT NULL OR c.remote_id IS NOT NULL)   ORDER BY c.remote_id IS NOT NULL, c.display_disc_no IS NULL, c.display_disc_no, c.display_track_no IS NULL, c.display_track_no, c.id   LIMIT 1) AS cover_track_id, MIN(t.album_sort) AS album_sort FROM artist_album aa JOIN track t ON t.album_canon = aa.album_canon AND t.artist_key = aa.artist_key WHERE aa.artist_key = ? AND t.playable = 1 GROUP BY t.album_canon ORDER BY year IS NULL, year, album_sort, album_canon";
      return queryAlbumSummariesByArtistLink(_sql, artistKey, (SQLiteConnection) __connection);});
  }

  // Artist counts per stored letter, with '#' sorted last as in albumLetters.
  @Override
  public List<LetterCount> artistLetters() {
    return (List<LetterCount>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // GROUP BY includes every artist row, so the counts sum to countArtists. Each letter is
      // taken as stored on the artist row, not computed here.
      final String _sql = "SELECT letter, COUNT(*) AS count FROM artist GROUP BY letter ORDER BY letter = '#', letter";
      return queryArtistLetterCounts(_sql, (SQLiteConnection) __connection);});
  }

  @Override
  public List<ArtistEntity> artistsPage(final int pageSize, final int offset) {
    return (List<ArtistEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Pages over the artist table itself, not the track-derived artists of fetchPage, in
      // artist_sort order with artist_key as tie-breaker. countArtists gives the total these pages
      // cover.
      final String _sql = "SELECT * FROM artist ORDER BY artist_sort, artist_key LIMIT ? OFFSET ?";
      return queryArtistsPage(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  @Override
  public int countAllAlbums() {
    // performBlocking returns an Object, so the count comes back boxed and is unwrapped through
    // Number.intValue. With no WHERE, this total matches fetchTitlePage, albumsByArtistPage and
    // albumsByAddedPage.
    return ((Number) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final String _sql = "SELECT COUNT(*) FROM album";
      return countAlbums(_sql, (SQLiteConnection) __connection);})).intValue();
  }

  // Albums with a non-empty genre_sort; the WHERE must stay in step with albumsByGenrePage.
  @Override
  public int countAlbumsHavingGenre() {
    return ((Number) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // A NULL genre_sort fails > '' as well as an empty one, so this count plus the rows of
      // albumsWithoutGenrePage plus albums with genre_sort '' makes up countAllAlbums.
      final String _sql = "SELECT COUNT(*) FROM album WHERE genre_sort > ''";
      return countAlbumsWithGenre(_sql, (SQLiteConnection) __connection);})).intValue();
  }

  @Override
  public int countArtists() {
    // Inside the lambda, the two-argument call resolves to the private static countArtists
    // overload. The argument count, not the name, keeps it from calling back into this instance
    // method.
    return ((Number) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final String _sql = "SELECT COUNT(*) FROM artist";
      return countArtists(_sql, (SQLiteConnection) __connection);})).intValue();
  }

  @Override
  public int countGenres() {
    // Counts genre rows, the total that genresPage covers. As in countArtists, the inner call
    // resolves to the static overload that takes the SQL and the connection.
    return ((Number) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final String _sql = "SELECT COUNT(*) FROM genre";
      return countGenres(_sql, (SQLiteConnection) __connection);})).intValue();
  }

  @Override
  public int countAllTrackArtists() {
    return ((Number) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Counts the same (track_artist_sort, track_artist_key) groups that fetchPage pages over,
      // each group adding one inner row; two keys sharing one sort string count as two. It forces
      // the same index, so it fails to prepare in the same way if that index is missing.
      final String _sql = "SELECT COUNT(*) FROM (SELECT 1 FROM track INDEXED BY index_track_playable_track_artist_sort_track_artist_key_album_canon WHERE playable = 1 AND track_artist_key IS NOT NULL GROUP BY track_artist_sort, track_artist_key)";
      return countTrackArtists(_sql, (SQLiteConnection) __connection);})).intValue();
  }

  // Deletes album rows by title_key. Member rows are found through album, so deleteMembersByTitleKeys has
  // to run before this for the same keys.
  @Override
  protected void deleteTitleRows(final List<String> titleKeys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM album WHERE title_key IN (");
    // One placeholder is added per key, and deleteAlbumRows binds the same list in the same order,
    // so the placeholder count and the bound positions always agree.
    StringUtil.appendPlaceholders(_stringBuilder, titleKeys.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {deleteAlbumRows(_sql, titleKeys, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void deleteArtistAlbumRows(final List<String> keys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Removes every link row for each given artist key, whatever its album. Keys with no links
    // delete nothing.
    _stringBuilder.append("DELETE FROM artist_album WHERE artist_key IN (");
    StringUtil.appendPlaceholders(_stringBuilder, keys.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The three-argument call inside the lambda resolves to the private static
    // deleteArtistAlbumRows, not back to this protected method of the same name.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {deleteArtistAlbumRows(_sql, keys, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void deleteArtistsByKey(final List<String> keys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Touches only the artist table. Link rows in artist_album for these keys are removed only by
    // deleteArtistAlbumRows.
    _stringBuilder.append("DELETE FROM artist WHERE artist_key IN (");
    StringUtil.appendPlaceholders(_stringBuilder, keys.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {deleteArtistRows(_sql, keys, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void deleteGenresByKey(final List<String> keys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // Deletes genre rows by genre_key only. Album rows carrying that genre are left as they are.
    _stringBuilder.append("DELETE FROM genre WHERE genre_key IN (");
    StringUtil.appendPlaceholders(_stringBuilder, keys.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {deleteGenreRows(_sql, keys, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void deleteMembersByTitleKeys(final List<String> titleKeys) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // album_canon_member has only album_key and album_canon, so the title keys are mapped to
    // album_key through the album table. The second closing parenthesis appended below ends that
    // subquery.
    _stringBuilder.append("DELETE FROM album_canon_member WHERE album_key IN (SELECT album_key FROM album WHERE title_key IN (");
    StringUtil.appendPlaceholders(_stringBuilder, titleKeys.size());
    _stringBuilder.append("))");
    final String _sql = _stringBuilder.toString();
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {deleteAlbumCanonMemberRows(_sql, titleKeys, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  public List<GenreEntity> genresPage(final int pageSize, final int offset) {
    return (List<GenreEntity>) androidx.room.util.DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // Genres are ordered by genre_key alone, not by display_name. countGenres gives the total.
      final String _sql = "SELECT * FROM genre ORDER BY genre_key LIMIT ? OFFSET ?";
      return queryGenrePage(_sql, pageSize, offset, (SQLiteConnection) __connection);});
  }

  @Override
  protected void insertArtistAlbums(final List<ArtistAlbumEntity> rows) {
    // Every row goes through INSERT OR REPLACE inside one transaction, so a link that conflicts
    // replaces the stored one and the rest of the batch still runs.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {insertArtistAlbumRows(this, rows, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  protected void insertMembers(final List<AlbumCanonMemberEntity> members) {
    // Same as insertArtistAlbums, for membership rows. A conflicting member replaces the stored
    // row instead of aborting the transaction.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {insertAlbumCanonMemberRows(this, members, (SQLiteConnection) __connection); return Unit.INSTANCE;});
  }

  @Override
  public void replaceAlbums(final List<String> titleKeys, final List<AlbumEntity> albums,
      final List<AlbumCanonMemberEntity> members) {
    // Runs the base implementation inside a write transaction.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // titleKeys, albums and members pass unchanged to BrowseDao.replaceAlbums. An exception from
      // it ends the transaction without committing, so none of its writes are kept.
      super.replaceAlbums(titleKeys, albums, members);
      return Unit.INSTANCE;});
  }

  @Override
  public void replaceArtists(final List<String> keys, final List<ArtistEntity> artists,
      final List<ArtistAlbumEntity> artistAlbums) {
    // Runs the base implementation inside a write transaction.
    androidx.room.util.DBUtil.performBlocking(__db, false, true, (__connection) -> {
      // keys, artists and artistAlbums pass unchanged to BrowseDao.replaceArtists. As with
      // replaceAlbums, a throw leaves the stored artists as they were.
      super.replaceArtists(keys, artists, artistAlbums);
      return Unit.INSTANCE;});
  }

  private static int countAlbumsWithGenre(final String _sql, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final int _result;
      // COUNT(*) without GROUP BY always yields one row, so step() returns true and the zero
      // branch is only a guard. The long is then narrowed to int.
      if (_stmt.step()) {
        _result = (int) (_stmt.getLong(0));
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static int countArtists(final String _sql, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final int _result;
      if (_stmt.step()) {
        // The (int) cast keeps the low 32 bits, which is exact for any count up to
        // Integer.MAX_VALUE.
        _result = (int) (_stmt.getLong(0));
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static int countGenres(final String _sql, final SQLiteConnection _connection) {
    // The statement is closed in finally, so it is released even when step or getLong throws.
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final int _result;
      if (_stmt.step()) {
        _result = (int) (_stmt.getLong(0));
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Counts the distinct artist groups built by countAllTrackArtists' SQL.
  private static int countTrackArtists(final String _sql, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final int _result;
      if (_stmt.step()) {
        // Reads column 0 of the outer COUNT row, which is the number of inner group rows.
        _result = (int) (_stmt.getLong(0));
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static Unit deleteAlbumRows(final String _sql, final List<String> keys,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      // Parameters are 1-based, so the key at list index i goes to placeholder i + 1.
      int _argIndex = 1;
      for (final String _item : keys) {
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      // A single step executes the whole DELETE. Nothing is read back, so the number of removed
      // rows is not reported to the caller.
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  // Binds each artist key as text in list order, then executes the DELETE with one step.
  private static Unit deleteArtistAlbumRows(final String _sql, final List<String> keys,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      for (final String _item : keys) {
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  // Same binding loop as deleteAlbumRows. The caller's placeholder count comes from the same list,
  // so no position is left unbound.
  private static Unit deleteArtistRows(final String _sql, final List<String> keys,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      for (final String _item : keys) {
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  // Binds the genre keys in list order and runs the DELETE once, closing the statement in finally.
  private static Unit deleteGenreRows(final String _sql, final List<String> keys,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      for (final String _item : keys) {
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  // The keys bound here fill the IN list of the album subquery, not a column of album_canon_member
  // itself.
  private static Unit deleteAlbumCanonMemberRows(final String _sql, final List<String> keys,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      for (final String _item : keys) {
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      _stmt.step();
    } finally {
      _stmt.close();
    }
    return Unit.INSTANCE;
  }

  private static List<GenreEntity> queryGenrePage(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      // LIMIT takes position 1 and OFFSET position 2, in the order they appear in the SQL.
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      // SELECT * returns the table's columns in schema order, so the indices are resolved by name
      // once, before the loop. A renamed column makes getColumnIndexOrThrow throw before any row
      // is read.
      final int _columnIndexOfGenreKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_key");
      final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final List<GenreEntity> _result = new ArrayList<GenreEntity>();
      while (_stmt.step()) {
        final GenreEntity _item;
        final String _tmpGenreKey;
        _tmpGenreKey = _stmt.getText(_columnIndexOfGenreKey);
        final String _tmpDisplayName;
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
        final int _tmpTrackCount;
        // track_count is read as a long and narrowed to int for GenreEntity.
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        _item = new GenreEntity(_tmpGenreKey,_tmpDisplayName,_tmpTrackCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // These helpers are static, so they receive the DAO instance to reach its private adapter field.
  // The adapter runs its INSERT OR REPLACE for each row of the list on the given connection.
  private static Unit insertArtistAlbumRows(final LibraryDaoImpl __dao, final List<ArtistAlbumEntity> rows,
      final SQLiteConnection _connection) {
    __dao.__insertionAdapterOfArtistAlbumEntity.insert(_connection, rows);
    return Unit.INSTANCE;
  }

  // Same pattern as insertArtistAlbumRows, using the membership adapter.
  private static Unit insertAlbumCanonMemberRows(final LibraryDaoImpl __dao,
      final List<AlbumCanonMemberEntity> members, final SQLiteConnection _connection) {
    __dao.__insertionAdapterOfAlbumCanonMemberEntity.insert(_connection, members);
    return Unit.INSTANCE;
  }

  // Positional reader tied to the SELECT order in albumsByTrackArtist. Title, year and cover_track_id may
  // be NULL. Title is NULL when every display_album is NULL, year when no track has a four-digit
  // year, and cover when no track qualifies.
  private static List<AlbumSummary> queryAlbumSummariesByTrackArtist(final String _sql,
      final String artistKey, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindText(_argIndex, artistKey);
      final List<AlbumSummary> _result = new ArrayList<AlbumSummary>();
      while (_stmt.step()) {
        final AlbumSummary _item;
        final String _tmpAlbumCanon;
        // Columns are read by position 0 to 6, in the order of the SELECT list. album_canon,
        // album_key, track_count and album_sort are read without a null check.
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
          // Any non-null year has passed the 1000 to 9999 filter in the SQL, so it always fits in
          // an int.
          _tmpYear = (int) (_stmt.getLong(3));
        }
        final int _tmpTrackCount;
        // track_count is COUNT(*), so it is at least 1 for every group returned.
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

  private static List<LetterCount> queryTrackArtistLetterCounts(final String _sql,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List<LetterCount> _result = new ArrayList<LetterCount>();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // Column 0 is the letter and column 1 its count, matching the SELECT list; no column names
        // are looked up.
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

  private static List<TrackArtistRow> queryTrackArtistPage(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      final List<TrackArtistRow> _result = new ArrayList<TrackArtistRow>();
      while (_stmt.step()) {
        final TrackArtistRow _item;
        final String _tmpArtistKey;
        // Reads by position artist_key, artist_sort, track_count and album_count, the aliases
        // fetchPage gives in its SELECT. None of the four is checked for NULL.
        _tmpArtistKey = _stmt.getText(0);
        final String _tmpArtistSort;
        _tmpArtistSort = _stmt.getText(1);
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(2));
        final int _tmpAlbumCount;
        _tmpAlbumCount = (int) (_stmt.getLong(3));
        _item = new TrackArtistRow(_tmpArtistKey,_tmpArtistSort,_tmpTrackCount,_tmpAlbumCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Hands the whole list to the album upsert adapter on the caller's connection, inside the
  // transaction performBlocking opened.
  private static Unit upsertAlbumRows(final LibraryDaoImpl __dao, final List<AlbumEntity> albums,
      final SQLiteConnection _connection) {
    __dao.__upsertionAdapterOfAlbumEntity.upsert(_connection, albums);
    return Unit.INSTANCE;
  }

  // Same as upsertAlbumRows, using the artist upsert adapter.
  private static Unit upsertArtistRows(final LibraryDaoImpl __dao, final List<ArtistEntity> artists,
      final SQLiteConnection _connection) {
    __dao.__upsertionAdapterOfArtistEntity.upsert(_connection, artists);
    return Unit.INSTANCE;
  }

  // Same as upsertAlbumRows, using the genre upsert adapter.
  private static Unit upsertGenreRows(final LibraryDaoImpl __dao, final List<GenreEntity> genres,
      final SQLiteConnection _connection) {
    __dao.__upsertionAdapterOfGenreEntity.upsert(_connection, genres);
    return Unit.INSTANCE;
  }

  private static List<LetterCount> queryGenreLetterCounts(final String _sql,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List<LetterCount> _result = new ArrayList<LetterCount>();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // substr over a value that passed genre_sort > '' always yields one character, so no
        // letter here is NULL or empty.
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

  private static List<String> queryAlbumKeysByTitleKeys(final String _sql,
      final List<String> titleKeys, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      for (final String _item : titleKeys) {
        // Binding uses the same list that sized the placeholders, so n keys fill exactly n
        // parameters.
        _stmt.bindText(_argIndex, _item);
        _argIndex++;
      }
      final List<String> _result = new ArrayList<String>();
      while (_stmt.step()) {
        final String _item_1;
        // Only album_key is selected. The keys come out in SQLite's order, not in the order of
        // titleKeys, and a title key with no album adds nothing.
        _item_1 = _stmt.getText(0);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<LetterCount> queryAlbumTitleLetterCounts(final String _sql,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List<LetterCount> _result = new ArrayList<LetterCount>();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // '#' arrives last because of the SQL ordering, and the list keeps that row order.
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

  private static List<AlbumEntity> queryAlbumsByLastAdded(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      // Column indices are looked up by name because the query uses SELECT *. The same sixteen
      // lookups appear in each album page reader.
      final int _columnIndexOfAlbumKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_added_at");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>();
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
        _tmp = (int) (_stmt.getLong(_columnIndexOfMultipleArtists));
        // Any nonzero stored value maps to true, not only the 1 the insert adapter writes.
        _tmpMultipleArtists = _tmp != 0;
        final Integer _tmpYear;
        // Nullable columns are tested with isNull first, because getLong on NULL would give 0
        // rather than null.
        if (_stmt.isNull(_columnIndexOfYear)) {
          _tmpYear = null;
        } else {
          _tmpYear = (int) (_stmt.getLong(_columnIndexOfYear));
        }
        final int _tmpTrackCount;
        _tmpTrackCount = (int) (_stmt.getLong(_columnIndexOfTrackCount));
        final long _tmpDurationMs;
        // duration_ms stays a long; unlike the count columns, it is not narrowed to int.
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
        // The arguments follow AlbumEntity's constructor order, the same sixteen-column order the
        // insert adapter binds.
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<AlbumEntity> queryGenreAlbums(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      final int _columnIndexOfAlbumKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_added_at");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>();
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
        // This page filters only on genre_sort, so genre itself can still be NULL here.
        if (_stmt.isNull(_columnIndexOfGenre)) {
          _tmpGenre = null;
        } else {
          _tmpGenre = _stmt.getText(_columnIndexOfGenre);
        }
        final String _tmpGenreSort;
        // Rows of albumsByGenrePage always have a non-empty genre_sort, since > '' rejects NULL,
        // yet the value still goes through the null check.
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
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<AlbumEntity> queryAlbumsByTitleSort(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      // Same name-based lookup as queryAlbumsByLastAdded. Only the SQL passed in differs, so the
      // ordering comes entirely from fetchTitlePage.
      final int _columnIndexOfAlbumKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_added_at");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>();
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
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<AlbumEntity> queryAlbumsByArtistSort(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      // Same mapping as the other album page readers. The artist-first ordering comes only from
      // the SQL of albumsByArtistPage.
      final int _columnIndexOfAlbumKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_added_at");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>();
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
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Same row mapping again. genre_sort is always NULL for rows from albumsWithoutGenrePage, but it is still
  // read through the null branch.
  private static List<AlbumEntity> queryAlbumsWithoutGenre(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      final int _columnIndexOfAlbumKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_key");
      final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
      final int _columnIndexOfTitleKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_key");
      final int _columnIndexOfDisplayArtist = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_artist");
      final int _columnIndexOfMultipleArtists = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "multiple_artists");
      final int _columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "year");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
      final int _columnIndexOfCoverTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_track_id");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfTitleSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_sort");
      final int _columnIndexOfTitleLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title_letter");
      final int _columnIndexOfFirstAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "first_added_at");
      final int _columnIndexOfGenre = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre");
      final int _columnIndexOfGenreSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "genre_sort");
      final int _columnIndexOfLastAddedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_added_at");
      final List<AlbumEntity> _result = new ArrayList<AlbumEntity>();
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
        _item = new AlbumEntity(_tmpAlbumKey,_tmpTitle,_tmpTitleKey,_tmpDisplayArtist,_tmpMultipleArtists,_tmpYear,_tmpTrackCount,_tmpDurationMs,_tmpCoverTrackId,_tmpArtistSort,_tmpTitleSort,_tmpTitleLetter,_tmpFirstAddedAt,_tmpGenre,_tmpGenreSort,_tmpLastAddedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  // Reads the seven positional columns of findByKey's SELECT, which lists them in the same order
  // as albumsByTrackArtist, so this reader and queryAlbumSummariesByTrackArtist must change
  // together.
  private static List<AlbumSummary> queryAlbumSummariesByArtistLink(final String _sql,
      final String artistKey, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindText(_argIndex, artistKey);
      final List<AlbumSummary> _result = new ArrayList<AlbumSummary>();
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
          // A non-null year again comes from the 1000 to 9999 CASE filter, so the int cast is
          // exact.
          _tmpYear = (int) (_stmt.getLong(3));
        }
        final int _tmpTrackCount;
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

  private static List<LetterCount> queryArtistLetterCounts(final String _sql,
      final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List<LetterCount> _result = new ArrayList<LetterCount>();
      while (_stmt.step()) {
        final LetterCount _item;
        final String _tmpLetter;
        // Reads the letter as text and the count as a long narrowed to int, one LetterCount per
        // group, keeping the '#'-last order of the SQL.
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

  private static List<ArtistEntity> queryArtistsPage(final String _sql, final int pageSize,
      final int offset, final SQLiteConnection _connection) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pageSize);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, offset);
      // Six columns are looked up by name for SELECT * on artist, in ArtistEntity's constructor
      // order.
      final int _columnIndexOfArtistKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_key");
      final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
      final int _columnIndexOfArtistSort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "artist_sort");
      final int _columnIndexOfLetter = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "letter");
      final int _columnIndexOfTrackCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "track_count");
      final int _columnIndexOfAlbumCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "album_count");
      final List<ArtistEntity> _result = new ArrayList<ArtistEntity>();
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

  private static int countAlbums(final String _sql, final SQLiteConnection _connection) {
    // Same single-row COUNT read as the other count helpers; the zero branch is reached only if no
    // row comes back.
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final int _result;
      if (_stmt.step()) {
        _result = (int) (_stmt.getLong(0));
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Returns an empty list, meaning no type converter class has to be supplied for this DAO.
     */
    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return kotlin.collections.CollectionsKt.emptyList();
    }
  }
}
