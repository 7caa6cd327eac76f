/*
 * Runs the SQL for track rows on the Room database given to the constructor, plus reads of the
 * album, artist, genre, playlist, play_event and lyrics tables. Every read goes through a few
 * private helpers. rows runs one statement and maps each result row with a Reader. rowsIn splits a
 * key list into IN lists of CHUNK keys on one connection. tracks, strings, letters and count wrap
 * rows for common result shapes. Track rows are mapped by TrackRows through a per-query column
 * lookup; other rows are read by fixed positions that must stay in step with their SELECT lists,
 * and writes go through execute, change or the upsert adapter.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

/**
 * trackDao: reads over the track table (joined with track_user, playlist and album where a list
 * needs it) plus the few tables whose names some members carry. Several member names do not tell
 * what they return; each comment below says what the callers read from it. Reads pass true, false
 * to performBlocking and writes false, true, as in LibraryDaoImpl. IN lists are run 900 keys at a
 * time, so no statement passes SQLite's parameter limit.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackDaoImpl extends TrackDao {
  // Singleton holder for the static getRequiredConverters list.
  public static final Companion Companion = new Companion();

  // Keys per IN list: 2000 keys run as chunks of 900, 900 and 200, each with its own statement.
  private static final int CHUNK = 900;

  // The display order inside an album: disc, then track number, missing numbers last.
  private static final String DISC_ORDER = "t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id";

  // Tracks joined with their user data; used by the favorite, rating and play lists.
  private static final String USER_JOIN = "SELECT t.* FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE t.playable = 1 AND ";

  // The offline visibility rule of OfflineDaoImpl: a remote track counts only while it is downloaded.
  private static final String VISIBLE = "(t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))";

  // Appended after USER_JOIN or after "AND " in the count queries, so it may refer to the
  // track_user alias u.
  private static final String FIVE_STARS = "u.rating = 5";

  // Ratings 4 and 5 both qualify, so every five-star track is also in the top-rated list.
  private static final String TOP_RATED = "u.rating >= 4";

  // Either test alone qualifies: 24-bit at 44100 Hz and 16-bit at 96000 Hz are in, while 16-bit at
  // 44100 or 48000 Hz is out.
  private static final String HI_RES = "t.playable = 1 AND (t.bit_depth > 16 OR t.sample_rate > 48000)";

  // The database every performBlocking call runs against, for reads and writes alike.
  private final RoomDatabase __db;

  // Room's upsert adapter tries the insert adapter for each entity and falls back to the update
  // adapter when the insert hits a unique-key conflict.
  private final EntityUpsertAdapter __upsertionAdapterOfTrackEntity;

  // The upsert adapter is built once here and reused by every upsertAll call.
  public TrackDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    this.__upsertionAdapterOfTrackEntity = new EntityUpsertAdapter(new TrackInsertAdapter(), new TrackUpdateAdapter());
  }

  // ── track lists ──────────────────────────────────────────────────────────

  @Override
  public List getTracksPage(final int limit, final int offset) {
    // Covers every row, playable or not, in id order, so pages stay stable as long as rows are not
    // added or removed between calls.
    return tracks("SELECT t.* FROM track t ORDER BY t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List getTracksByGenrePage(final String genreKey, final int limit, final int offset) {
    // Forward half of LibraryStore.pagedGenre: title order, as the genre list positions count.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 AND t.genre_key = ? ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", genreKey, limit, offset);
  }

  @Override
  public List getTracksByGenrePageDesc(final String genreKey, final int limit, final int offset) {
    // Backward half of LibraryStore.pagedGenre: the same genre list read from its end.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 AND t.genre_key = ? ORDER BY t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?", genreKey, limit, offset);
  }

  @Override
  public TrackEntity getTrackById(final String id) {
    // Yields null when no row has the id.
    return (TrackEntity) CollectionsKt.firstOrNull(tracks("SELECT t.* FROM track t WHERE t.id = ?", id));
  }

  @Override
  public TrackEntity findById(final String id) {
    // Same lookup as getTrackById under the name the contract also requires.
    return getTrackById(id);
  }

  @Override
  protected List queryTracksByIds(final List ids) {
    // Goes through rowsIn, so a list longer than CHUNK is split up, and an empty list runs no
    // statement and returns an empty list.
    return rowsIn("SELECT t.* FROM track t WHERE t.id IN (", ids, ")", trackReader());
  }

  @Override
  protected List queryByMatchKeys(final List matchKeys) {
    // Chunked like queryTracksByIds; a match key held by several tracks yields all of them.
    return rowsIn("SELECT t.* FROM track t WHERE t.match_key IN (", matchKeys, ")", trackReader());
  }

  @Override
  public List getTracksByUserKey(final String userKey) {
    // Every track row carrying the user key (TrackRepair merges these).
    return tracks("SELECT t.* FROM track t WHERE t.user_key = ? ORDER BY t.id", userKey);
  }

  @Override
  public List getTracksByAlbumCanon(final String albumCanon) {
    // DISC_ORDER sorts null numbers last because "x IS NULL" is 0 for a set value and 1 for null:
    // discs 1, null, 2 come out as 1, 2, null.
    return tracks("SELECT t.* FROM track t WHERE t.album_canon = ? AND t.playable = 1 ORDER BY " + DISC_ORDER, albumCanon);
  }

  @Override
  public List getFolderTracks(final String folderPath, final String userKey) {
    // Requires both the folder path and the user key to match, unlike getTracksByFolder.
    return tracks("SELECT t.* FROM track t WHERE t.folder_path = ? AND t.user_key = ? ORDER BY t.id", folderPath, userKey);
  }

  @Override
  public List getTracksByFolder(final String folderPath, final int limit) {
    // No playable filter here, so unplayable rows in the folder count toward the limit.
    return tracks("SELECT t.* FROM track t WHERE t.folder_path = ? ORDER BY t.id LIMIT ?", folderPath, limit);
  }

  @Override
  public List getRecentByArtist(final String artistKey, final int limit) {
    // Newest first; id breaks ties between tracks added at the same time.
    return tracks("SELECT t.* FROM track t WHERE t.artist_key = ? AND t.playable = 1 ORDER BY t.added_at DESC, t.id LIMIT ?", artistKey, limit);
  }

  @Override
  public List getTrackIdsByArtistAndAlbum(final String artistKey, final String albumKey) {
    // Returns only ids, in the same disc/track order as the album lists.
    return strings("SELECT t.id FROM track t WHERE t.artist_key = ? AND t.album_key = ? AND t.playable = 1 ORDER BY " + DISC_ORDER, artistKey, albumKey);
  }

  @Override
  public List pageByServer(final String serverId, final String extraPattern, final String afterId, final int limit) {
    // Keyset paging: pass the last id of the previous page as afterId to get the next page, and
    // the LIKE pattern is bound as given.
    return tracks("SELECT t.* FROM track t WHERE t.server_id = ? AND t.provider_extra LIKE ? AND t.id > ? ORDER BY t.id LIMIT ?", serverId, extraPattern, afterId, limit);
  }

  @Override
  public List pageAfter(final String afterId, final int limit) {
    // Keyset paging over all rows by id; each call resumes strictly after afterId, so no row
    // repeats across pages.
    return tracks("SELECT t.* FROM track t WHERE t.id > ? ORDER BY t.id LIMIT ?", afterId, limit);
  }

  @Override
  public List songsByTitle(final int limit, final int offset) {
    // The id tiebreak keeps offsets stable when titles sort equal.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByTitleRev(final int limit, final int offset) {
    // Every sort key, the id included, is reversed, so this lists songsByTitle from its end.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByArtist(final int limit, final int offset) {
    // Unlike DISC_ORDER, this order has no IS NULL terms on disc and track numbers.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.artist_sort, t.album_sort, t.display_disc_no, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByArtistRev(final int limit, final int offset) {
    // Exact reverse of songsByArtist, key by key.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.artist_sort DESC, t.album_sort DESC, t.display_disc_no DESC, t.display_track_no DESC, t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByAlbum(final int limit, final int offset) {
    // Album sort first, then disc and track, then title and id.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.album_sort, t.display_disc_no, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByAlbumRev(final int limit, final int offset) {
    // Exact reverse of songsByAlbum.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.album_sort DESC, t.display_disc_no DESC, t.display_track_no DESC, t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByAdded(final int limit, final int offset) {
    // Newest first; the ascending id breaks ties.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.added_at DESC, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List songsByAddedRev(final int limit, final int offset) {
    // Reversing "added_at DESC, id" gives "added_at, id DESC", so this is songsByAdded read from
    // its end.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 ORDER BY t.added_at, t.id DESC LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public List searchTracks(final String query, final int limit) {
    // The query arrives normalized, the form search_text is stored in.
    return tracks("SELECT t.* FROM track t WHERE t.playable = 1 AND instr(t.search_text, ?) > 0 ORDER BY t.title_sort, t.id LIMIT ?", query, limit);
  }

  // instr is a plain substring test, so a match can start anywhere inside search_text.
  @Override
  public List albumTracks(final String albumKey) {
    // Filters on album_key; getTracksByAlbumCanon filters on album_canon instead.
    return tracks("SELECT t.* FROM track t WHERE t.album_key = ? AND t.playable = 1 ORDER BY " + DISC_ORDER, albumKey);
  }

  @Override
  public List albumTracksByFilter(final String albumKey, final String artistKey) {
    // Delegates; same rows as byAlbumAndArtist.
    return byAlbumAndArtist(albumKey, artistKey);
  }

  @Override
  public List byAlbumAndArtist(final String albumKey, final String artistKey) {
    // Both keys must match and the row must be playable.
    return tracks("SELECT t.* FROM track t WHERE t.album_key = ? AND t.artist_key = ? AND t.playable = 1 ORDER BY " + DISC_ORDER, albumKey, artistKey);
  }

  @Override
  public List tracksByFilter(final String albumCanon) {
    // Delegates to the album_canon lookup.
    return getTracksByAlbumCanon(albumCanon);
  }

  @Override
  public List tracksByFilters(final String albumCanon, final String artistKey) {
    // The album_canon form of byAlbumAndArtist.
    return tracks("SELECT t.* FROM track t WHERE t.album_canon = ? AND t.artist_key = ? AND t.playable = 1 ORDER BY " + DISC_ORDER, albumCanon, artistKey);
  }

  @Override
  public List pagedTracks(final int limit, final int offset) {
    // Unlike songsByTitle, this has no playable filter.
    return tracks("SELECT t.* FROM track t ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  @Override
  public int trackCount() {
    // Counts every row, playable or not.
    return count("SELECT COUNT(*) FROM track");
  }

  @Override
  public List tracksInLibrary(final String libraryId, final int limit, final int offset) {
    // Title order with no playable filter, paired with libraryTrackCount, which also ignores
    // playable.
    return tracks("SELECT t.* FROM track t WHERE t.external_library_id = ? ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", libraryId, limit, offset);
  }

  @Override
  public int libraryTrackCount(final String libraryId) {
    // Same WHERE as tracksInLibrary, so count and pages agree.
    return count("SELECT COUNT(*) FROM track WHERE external_library_id = ?", libraryId);
  }

  @Override
  public List allMediaStoreRows() {
    // Rows still pointing at a legacy "mediastore:<volume>:<id>" document id.
    return tracks("SELECT t.* FROM track t WHERE t.document_id LIKE 'mediastore:%' ORDER BY t.id");
  }

  // ── smart lists (track_user) ─────────────────────────────────────────────

  @Override
  public List getFavoritesPage(final int limit, final int offset) {
    // Favorites page (LibraryStore.pagedFavorites pairs it with countFavoriteTracks).
    return tracks(USER_JOIN + "u.favorite = 1 ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // Same join and filters as the favorites page, so the count matches the rows the pages can
  // return.
  @Override
  public int countFavoriteTracks() {
    // Favorite count.
    return count("SELECT COUNT(*) FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.favorite = 1 AND t.playable = 1");
  }

  // One row per title_letter value with its track count; letters come in no set order since there
  // is no ORDER BY.
  @Override
  public List getFavoriteTitleLetters() {
    // Title letters of the favorites.
    return letters("SELECT t.title_letter AS letter, COUNT(*) AS count FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE u.favorite = 1 AND t.playable = 1 GROUP BY t.title_letter");
  }

  // Title order; USER_JOIN supplies the playable filter.
  @Override
  public List getFiveStarsPage(final int limit, final int offset) {
    return tracks(USER_JOIN + FIVE_STARS + " ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // Same filter as getFiveStarsPage.
  @Override
  public int countFiveStars() {
    // Five-star count (LibraryStore.pagedFiveStars).
    return count("SELECT COUNT(*) FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE t.playable = 1 AND " + FIVE_STARS);
  }

  // Fours and fives mixed, fives first.
  @Override
  public List getTopRatedPage(final int limit, final int offset) {
    // Top-rated page: highest rating first.
    return tracks(USER_JOIN + TOP_RATED + " ORDER BY u.rating DESC, t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // Same filter as getTopRatedPage.
  @Override
  public int countTopRated() {
    // Top-rated count (LibraryStore.pagedTopRated).
    return count("SELECT COUNT(*) FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key WHERE t.playable = 1 AND " + TOP_RATED);
  }

  // HI_RES already holds the playable test, so no extra filter is added.
  @Override
  public List getHiResPage(final int limit, final int offset) {
    return tracks("SELECT t.* FROM track t WHERE " + HI_RES + " ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // Same WHERE as getHiResPage.
  @Override
  public int countHiRes() {
    // The alias t is needed here because HI_RES names t.playable and friends.
    return count("SELECT COUNT(*) FROM track t WHERE " + HI_RES);
  }

  // First page of getMostPlayedPage.
  @Override
  public List mostPlayed(final int limit) {
    // Offset 0 gives the top of the list.
    return getMostPlayedPage(limit, 0);
  }

  // Highest count first; among equal counts the more recently played comes first.
  @Override
  public List getMostPlayedPage(final int limit, final int offset) {
    // The "> 0" test excludes user rows that exist but were never played.
    return tracks(USER_JOIN + "u.play_count > 0 ORDER BY u.play_count DESC, u.last_played_at DESC, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // First page of getNeverPlayedPage.
  @Override
  public List neverPlayed(final int limit) {
    return getNeverPlayedPage(limit, 0);
  }

  // The LEFT JOIN keeps tracks with no track_user row; for them u.user_key is NULL, which the IS
  // NULL branch accepts.
  @Override
  public List getNeverPlayedPage(final int limit, final int offset) {
    // A track without a user row has never been played either.
    return tracks("SELECT t.* FROM track t LEFT JOIN track_user u ON u.user_key = t.user_key WHERE t.playable = 1 AND (u.user_key IS NULL OR u.play_count = 0) ORDER BY t.added_at DESC, t.id LIMIT ? OFFSET ?", limit, offset);
  }

  // First page of getRecentlyAddedPage.
  @Override
  public List recentlyAdded(final int limit) {
    return getRecentlyAddedPage(limit, 0);
  }

  // Same order and filter as songsByAdded.
  @Override
  public List getRecentlyAddedPage(final int limit, final int offset) {
    return songsByAdded(limit, offset);
  }

  // A last_played_at of 0 or less is treated as never played and left out.
  @Override
  public List recentlyPlayed(final int limit) {
    return tracks(USER_JOIN + "u.last_played_at > 0 ORDER BY u.last_played_at DESC, t.id LIMIT ?", limit);
  }

  // ── letters and counts ───────────────────────────────────────────────────

  @Override
  public List getSongTitleLetters() {
    // Title letters of all playable tracks (the songs list).
    return letters("SELECT t.title_letter AS letter, COUNT(*) AS count FROM track t WHERE t.playable = 1 GROUP BY t.title_letter");
  }

  // Same shape as getSongTitleLetters, narrowed to one genre_key.
  @Override
  public List getTitleLettersByGenre(final String genreKey) {
    // Title letters of a genre's tracks.
    return letters("SELECT t.title_letter AS letter, COUNT(*) AS count FROM track t WHERE t.playable = 1 AND t.genre_key = ? GROUP BY t.title_letter", genreKey);
  }

  // Filters on track_artist_key, not artist_key.
  @Override
  public List getTitleLettersByTrackArtist(final String trackArtistKey) {
    // Title letters of a track artist's tracks.
    return letters("SELECT t.title_letter AS letter, COUNT(*) AS count FROM track t WHERE t.playable = 1 AND t.track_artist_key = ? GROUP BY t.title_letter", trackArtistKey);
  }

  // Filters on artist_key; compare getTitleLettersByTrackArtist.
  @Override
  public List getTitleLettersByArtist(final String artistKey) {
    // Title letters of an (album) artist's tracks.
    return letters("SELECT t.title_letter AS letter, COUNT(*) AS count FROM track t WHERE t.playable = 1 AND t.artist_key = ? GROUP BY t.title_letter", artistKey);
  }

  // No VISIBLE test, so remote tracks that are not downloaded still count.
  @Override
  public int countPlayableSongs() {
    // Playable songs.
    return count("SELECT COUNT(*) FROM track WHERE playable = 1");
  }

  // VISIBLE needs the alias t, which this count supplies.
  @Override
  public int countVisibleSongs() {
    // Songs playable on the device: local ones and downloaded remote ones.
    return count("SELECT COUNT(*) FROM track t WHERE t.playable = 1 AND " + VISIBLE);
  }

  // No playable filter, so unplayable local rows still count.
  @Override
  public int countNonRemoteTracks() {
    // Tracks that are not remote, playable or not.
    return count("SELECT COUNT(*) FROM track WHERE origin != 'remote'");
  }

  // Reads the artist table, not track.
  @Override
  public int countArtists() {
    // COUNT(*) always yields one row, so count returns it directly.
    return count("SELECT COUNT(*) FROM artist");
  }

  @Override
  public int countByGenre(final String genreKey) {
    // Playable tracks of one genre only.
    return count("SELECT COUNT(*) FROM track WHERE playable = 1 AND genre_key = ?", genreKey);
  }

  @Override
  public int countByAlbum(final String albumKey) {
    // Playable tracks only; countByAlbumKey counts all rows.
    return count("SELECT COUNT(*) FROM track WHERE playable = 1 AND album_key = ?", albumKey);
  }

  @Override
  public int countByAlbumKey(final String albumKey) {
    // Counts every row with the key, playable or not.
    return count("SELECT COUNT(*) FROM track WHERE album_key = ?", albumKey);
  }

  @Override
  public int countByArtist(final String artistKey, final String titleKey) {
    // Despite the parameter name, titleKey is matched against album_title_key.
    return count("SELECT COUNT(*) FROM track WHERE artist_key = ? AND album_title_key = ?", artistKey, titleKey);
  }

  @Override
  public int countByAlbumArtist(final String artistKey, final String canonKey, final String titleKey) {
    // All three keys must match; no playable filter.
    return count("SELECT COUNT(*) FROM track WHERE artist_key = ? AND album_canon = ? AND album_title_key = ?", artistKey, canonKey, titleKey);
  }

  // Counts the ids that exist as rows, one COUNT per chunk, summed.
  @Override
  protected int countChunk(final List ids) {
    int total = 0;
    // For 1000 ids this runs two statements (900 and 100 keys) and adds the two counts; an id
    // repeated within one chunk matches its row once.
    for (Object n : rowsIn("SELECT COUNT(*) FROM track WHERE id IN (", ids, ")", s -> (int) s.getLong(0))) {
      total += (Integer) n;
    }
    // 0 when the list is empty, since no chunk runs.
    return total;
  }

  // ── keys for the browse recompute and maintenance ────────────────────────

  @Override
  protected List queryByTitleKeys(final List titleKeys) {
    // Positions 0 to 22 map to RecomputeRow arguments in order, so editing the SELECT list means
    // editing the reader to match. Column 21 is 1 when any of cover_hash, cover_url or remote_id
    // is set; column 22 only when cover_hash is set. Both come back as 0/1 and are read as
    // booleans, while columns that may be NULL use text or integer.
    return rowsIn("SELECT id, album_key, album_canon, album_title_key, artist_key, genre_key, user_key, display_title, display_album, display_artist, display_album_artist, display_genre, display_year, display_track_no, display_disc_no, duration_ms, added_at, playable, artist_sort, album_sort, title_sort, (cover_hash IS NOT NULL OR cover_url IS NOT NULL OR remote_id IS NOT NULL), cover_hash IS NOT NULL FROM track WHERE album_title_key IN (", titleKeys, ")",
        s -> new RecomputeRow(s.getText(0), s.getText(1), s.getText(2), s.getText(3), text(s, 4), text(s, 5), s.getText(6), s.getText(7), text(s, 8), text(s, 9), text(s, 10), text(s, 11), integer(s, 12), integer(s, 13), integer(s, 14), s.isNull(15) ? null : s.getLong(15), s.getLong(16), s.getLong(17) != 0L, s.getText(18), s.getText(19), s.getText(20), s.getLong(21) != 0L, s.getLong(22) != 0L));
  }

  // Runs in its own write transaction; the changed-row count execute returns is dropped.
  @Override
  public void updateTrackAlbumKey(final String id, final String albumKey) {
    // Moves the track to the album key the planner chose for it.
    execute("UPDATE track SET album_key = ? WHERE id = ?", albumKey, id);
  }

  // The GROUP BY includes the spelling columns, so a key yields one row per distinct spelling. If
  // 3 tracks spell it "The Band" and 2 "the band", the key gets two rows with counts 3 and 2.
  // COALESCE falls back from album artist to track artist to the empty string.
  @Override
  public List getAlbumArtistSpellings(final List artistKeys) {
    // Spellings of album artists: name, sort name and track count per artist key.
    return rowsIn("SELECT artist_key, COALESCE(display_album_artist, display_artist, ''), artist_sort, COUNT(*) FROM track WHERE playable = 1 AND artist_key IN (", artistKeys, ") GROUP BY artist_key, display_album_artist, display_artist, artist_sort",
        s -> new ArtistRow(s.getText(0), s.getText(1), s.getText(2), (int) s.getLong(3)));
  }

  // DISTINCT keeps one row per artist and album_canon pair, however many tracks share it.
  @Override
  public List getAlbumCanonsByArtists(final List artistKeys) {
    // Distinct (artist_key, album_canon) links of the artists.
    return rowsIn("SELECT DISTINCT artist_key, album_canon FROM track WHERE playable = 1 AND artist_key IN (", artistKeys, ")",
        s -> new CanonRow(s.getText(0), s.getText(1)));
  }

  // Reuses ArtistRow with a null sort name; COALESCE falls back from display_genre to genre to the
  // empty string.
  @Override
  public List getGenreSpellings(final List genreKeys) {
    // Spellings of genres: display name and track count per genre key (no sort name).
    return rowsIn("SELECT genre_key, COALESCE(display_genre, genre, ''), COUNT(*) FROM track WHERE playable = 1 AND genre_key IN (", genreKeys, ") GROUP BY genre_key, display_genre, genre",
        s -> new ArtistRow(s.getText(0), s.getText(1), null, (int) s.getLong(2)));
  }

  // Same grouping as getAlbumArtistSpellings, keyed by track artist, and the sort name may be
  // null.
  @Override
  public List getTrackArtistSpellings(final List trackArtistKeys) {
    // Spellings of track artists: display artist and track count per track artist key.
    return rowsIn("SELECT track_artist_key, COALESCE(display_artist, ''), track_artist_sort, COUNT(*) FROM track WHERE playable = 1 AND track_artist_key IN (", trackArtistKeys, ") GROUP BY track_artist_key, display_artist, track_artist_sort",
        s -> new ArtistRow(s.getText(0), s.getText(1), text(s, 2), (int) s.getLong(3)));
  }

  // No playable filter, so unplayable remote rows also contribute their album title key.
  @Override
  public List getRemoteAlbumTitleKeys() {
    // Album title keys holding remote tracks, whose cover choice the remote cover rule changed.
    return strings("SELECT DISTINCT album_title_key FROM track WHERE remote_id IS NOT NULL");
  }

  // NULL disc or track numbers group together in SQLite, so two tracks with no numbers on the same
  // album also count as a duplicate.
  @Override
  public List getDuplicateSlotAlbumTitleKeys() {
    // Album title keys with two tracks in one disc/track slot (the duplicate slot rule).
    return strings("SELECT DISTINCT album_title_key FROM track GROUP BY album_title_key, display_disc_no, display_track_no HAVING COUNT(*) > 1");
  }

  // Sorted so callers see the keys in a stable order.
  @Override
  public List getDuplicateUserKeys() {
    // User keys carried by more than one track row.
    return strings("SELECT user_key FROM track GROUP BY user_key HAVING COUNT(*) > 1 ORDER BY user_key");
  }

  // Ids with no row simply drop out, so the result can be shorter than the input.
  @Override
  public List findExistingIds(final List ids) {
    // Both columns are read with getText, so id and user_key are taken to be non-null.
    return rowsIn("SELECT id, user_key FROM track WHERE id IN (", ids, ")", s -> new TrackKeyRow(s.getText(0), s.getText(1)));
  }

  // Chunked like every IN query and read by readRef.
  @Override
  public List keysForIds(final List ids) {
    return rowsIn("SELECT id, album_title_key, artist_key, genre_key, match_key FROM track WHERE id IN (", ids, ")", TrackDaoImpl::readRef);
  }

  @Override
  public List keysForLibrary(final String libraryId) {
    // Not chunked: one bound library id, no IN list.
    return rows("SELECT id, album_title_key, artist_key, genre_key, match_key FROM track WHERE external_library_id = ?", TrackDaoImpl::readRef, libraryId);
  }

  @Override
  public List musicTrackCountsByLibrary() {
    // Libraries with no playable track do not appear at all.
    return rows("SELECT external_library_id, COUNT(*) FROM track WHERE external_library_id IS NOT NULL AND playable = 1 GROUP BY external_library_id",
        s -> new LibraryCount(s.getText(0), (int) s.getLong(1)));
  }

  // ── folders of an external library ───────────────────────────────────────

  @Override
  public List getFolderTrackCounts(final String libraryId) {
    // Track count per folder key of the library.
    return rows("SELECT folder_key, COUNT(*) FROM track WHERE external_library_id = ? AND playable = 1 AND folder_key IS NOT NULL GROUP BY folder_key", s -> new FolderKeyCount(s.getText(0), (int) s.getLong(1)), libraryId);
  }

  // Half-open range on folder_key: a key equal to fromKey is included, one equal to toKey is not.
  @Override
  public List getFolderTrackCountsBelow(final String libraryId, final String fromKey, final String toKey) {
    // Track count per folder key in [fromKey, toKey): the folders below one folder.
    return rows("SELECT folder_key, COUNT(*) FROM track WHERE external_library_id = ? AND playable = 1 AND folder_key >= ? AND folder_key < ? GROUP BY folder_key", s -> new FolderKeyCount(s.getText(0), (int) s.getLong(1)), libraryId, fromKey, toKey);
  }

  // first turns an empty result into null.
  @Override
  public String findFolderPathIn(final String libraryId, final String folderKey) {
    // The stored folder path of one track directly in the folder, or null when it holds none.
    return first(strings("SELECT folder_path FROM track WHERE external_library_id = ? AND playable = 1 AND folder_key = ? AND folder_path IS NOT NULL LIMIT 1", libraryId, folderKey));
  }

  // Same range rule as getFolderTrackCountsBelow; null when nothing lies below.
  @Override
  public String findFolderPathBelow(final String libraryId, final String fromKey, final String toKey) {
    // The stored folder path of one track below the folder.
    return first(strings("SELECT folder_path FROM track WHERE external_library_id = ? AND playable = 1 AND folder_key >= ? AND folder_key < ? AND folder_path IS NOT NULL LIMIT 1", libraryId, fromKey, toKey));
  }

  // No ORDER BY: rows arrive in no defined order.
  @Override
  public List getFolderOrderRows(final String libraryId, final String folderKey) {
    // Disc, track and source name may be null and are read with integer and text; title_sort is
    // read as non-null.
    return rows("SELECT id, display_disc_no, display_track_no, source_name, title_sort FROM track WHERE external_library_id = ? AND playable = 1 AND folder_key = ?",
        s -> new FolderOrderRow(s.getText(0), integer(s, 1), integer(s, 2), text(s, 3), s.getText(4)), libraryId, folderKey);
  }

  @Override
  public List getTracksInFolder(final String libraryId, final String folderKey, final int limit) {
    // No ORDER BY, so which rows fill the limit is left to SQLite.
    return tracks("SELECT t.* FROM track t WHERE t.external_library_id = ? AND t.playable = 1 AND t.folder_key = ? LIMIT ?", libraryId, folderKey, limit);
  }

  // Ordered by folder key, then id, within the half-open key range.
  @Override
  public List getTrackRowsByFilter(final String libraryId, final String fromKey, final String toKey, final int limit) {
    // Tracks below a folder, up to limit.
    return tracks("SELECT t.* FROM track t WHERE t.external_library_id = ? AND t.playable = 1 AND t.folder_key >= ? AND t.folder_key < ? ORDER BY t.folder_key, t.id LIMIT ?", libraryId, fromKey, toKey, limit);
  }

  // ── writes ───────────────────────────────────────────────────────────────

  @Override
  public void upsertAll(final List tracks) {
    // The whole list is upserted on one connection inside one write transaction.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __upsertionAdapterOfTrackEntity.upsert((SQLiteConnection) __connection, (Iterable) tracks);
      return Unit.INSTANCE;
    });
  }

  // Deletes through deleteByIds and drops the count.
  @Override
  public void deleteTracks(final List trackIds) {
    deleteByIds(trackIds);
  }

  // Returns the total rows deleted over all chunks; an empty list runs nothing and returns 0.
  @Override
  public int deleteByIds(final List ids) {
    // All chunks run on one connection inside a single write transaction.
    return (Integer) DBUtil.performBlocking(__db, false, true, (__connection) -> {
      int deleted = 0;
      for (List chunk : (List<List>) CollectionsKt.chunked(ids, CHUNK)) {
        // The chunk is passed as one Collection argument, which bindArgs spreads over the
        // placeholders inSql made.
        deleted += change((SQLiteConnection) __connection, inSql("DELETE FROM track WHERE id IN (", chunk.size(), ")"), new Object[] {chunk});
      }
      return deleted;
    });
  }

  @Override
  public int deleteByLibrary(final String libraryId) {
    // Runs one DELETE and returns the changed-row count from change.
    return execute("DELETE FROM track WHERE external_library_id = ?", libraryId);
  }

  // ── other tables the contract names ──────────────────────────────────────

  private static final String ALBUM_COLS = "SELECT album_key, title, title_key, display_artist, multiple_artists, year, track_count, duration_ms, cover_track_id, artist_sort, title_sort, title_letter, first_added_at, genre, genre_sort, last_added_at FROM album";

  // Positions follow ALBUM_COLS: 4 is read as a boolean, while 5, 8, 12, 13, 14 and 15 may be null
  // and come back as null.
  private static AlbumEntity readAlbum(SQLiteStatement s) {
    return new AlbumEntity(s.getText(0), s.getText(1), s.getText(2), s.getText(3), s.getLong(4) != 0L, integer(s, 5), (int) s.getLong(6), s.getLong(7), text(s, 8), s.getText(9), s.getText(10), s.getText(11), s.isNull(12) ? null : s.getLong(12), text(s, 13), text(s, 14), s.isNull(15) ? null : s.getLong(15));
  }

  // Column list shared by every artist read; readArtist depends on this order.
  private static final String ARTIST_COLS = "SELECT artist_key, display_name, artist_sort, letter, track_count, album_count FROM artist";

  // All six columns are read as non-null, with the two counts narrowed from long to int.
  private static ArtistEntity readArtist(SQLiteStatement s) {
    return new ArtistEntity(s.getText(0), s.getText(1), s.getText(2), s.getText(3), (int) s.getLong(4), (int) s.getLong(5));
  }

  // Column list shared by every genre read; readGenre depends on this order.
  private static final String GENRE_COLS = "SELECT genre_key, display_name, track_count FROM genre";

  // Key, display name and track count, read by position.
  private static GenreEntity readGenre(SQLiteStatement s) {
    return new GenreEntity(s.getText(0), s.getText(1), (int) s.getLong(2));
  }

  // Column list shared by every playlist read; readPlaylist depends on this order.
  private static final String PLAYLIST_COLS = "SELECT id, kind, name, server_id, created_at, updated_at FROM playlist";

  // Only server_id (position 3) is read as nullable.
  private static PlaylistEntity readPlaylist(SQLiteStatement s) {
    return new PlaylistEntity(s.getText(0), s.getText(1), s.getText(2), text(s, 3), s.getLong(4), s.getLong(5));
  }

  // Chunked IN read of albums by key.
  @Override
  protected List queryAlbumsByIds(final List albumKeys) {
    // The album key list is chunked by rowsIn like the track reads.
    return rowsIn(ALBUM_COLS + " WHERE album_key IN (", albumKeys, ")", TrackDaoImpl::readAlbum);
  }

  // Title first, then artist; album_key keeps ties stable.
  @Override
  public List getAlbumsPage(final int limit, final int offset) {
    // album_key as last key keeps offsets stable.
    return rows(ALBUM_COLS + " ORDER BY title_sort, artist_sort, album_key LIMIT ? OFFSET ?", TrackDaoImpl::readAlbum, limit, offset);
  }

  // Artist first, then title: the other order of getAlbumsPage.
  @Override
  public List getAlbumsPageOrdered(final int limit, final int offset) {
    // Same album_key tiebreak as getAlbumsPage.
    return rows(ALBUM_COLS + " ORDER BY artist_sort, title_sort, album_key LIMIT ? OFFSET ?", TrackDaoImpl::readAlbum, limit, offset);
  }

  // The year argument is bound as text by bindArgs since it is a String.
  @Override
  public List getAlbumsByYearPage(final String year, final int limit, final int offset) {
    return rows(ALBUM_COLS + " WHERE year = ? ORDER BY title_sort, artist_sort, album_key LIMIT ? OFFSET ?", TrackDaoImpl::readAlbum, year, limit, offset);
  }

  // Chunked IN read of artists by key.
  @Override
  protected List queryArtistsByIds(final List artistKeys) {
    // Uses readArtist for each row.
    return rowsIn(ARTIST_COLS + " WHERE artist_key IN (", artistKeys, ")", TrackDaoImpl::readArtist);
  }

  // Returns a list: empty when the key is absent.
  @Override
  public List getArtistByKey(final String key) {
    // Single bound key, so no chunking.
    return rows(ARTIST_COLS + " WHERE artist_key = ?", TrackDaoImpl::readArtist, key);
  }

  // Every artist, sorted; no paging.
  @Override
  public List getAllArtists() {
    // artist_key breaks ties in artist_sort.
    return rows(ARTIST_COLS + " ORDER BY artist_sort, artist_key", TrackDaoImpl::readArtist);
  }

  // Paged form of getAllArtists, in the same order.
  @Override
  public List getArtistsPage(final int limit, final int offset) {
    // Same order plus LIMIT and OFFSET.
    return rows(ARTIST_COLS + " ORDER BY artist_sort, artist_key LIMIT ? OFFSET ?", TrackDaoImpl::readArtist, limit, offset);
  }

  // Ordered by display name, not by a sort key.
  @Override
  public List getAllGenres() {
    // genre_key breaks ties between equal display names.
    return rows(GENRE_COLS + " ORDER BY display_name, genre_key", TrackDaoImpl::readGenre);
  }

  // Despite the name, matches on genre_key, and returns a list that is empty when absent.
  @Override
  public List getGenreByName(final String genreKey) {
    // Single bound key, so no chunking.
    return rows(GENRE_COLS + " WHERE genre_key = ?", TrackDaoImpl::readGenre, genreKey);
  }

  // Name order; id breaks ties between equal names.
  @Override
  public List getPlaylistsPage(final int limit, final int offset) {
    // Paged by LIMIT and OFFSET.
    return rows(PLAYLIST_COLS + " ORDER BY name, id LIMIT ? OFFSET ?", TrackDaoImpl::readPlaylist, limit, offset);
  }

  // Most recently updated first.
  @Override
  public List getRecentPlaylists(final int limit, final int offset) {
    // id ascending breaks ties in updated_at.
    return rows(PLAYLIST_COLS + " ORDER BY updated_at DESC, id LIMIT ? OFFSET ?", TrackDaoImpl::readPlaylist, limit, offset);
  }

  // Newest first; id descending keeps events that started at the same time in a stable order.
  @Override
  public List getPlayEventsPage(final int limit, final int offset) {
    // track_id, duration_ms and context may be null; completed and skipped are 0/1 read as
    // booleans.
    return rows("SELECT id, user_key, track_id, started_at, listened_ms, duration_ms, completed, skipped, context FROM play_event ORDER BY started_at DESC, id DESC LIMIT ? OFFSET ?",
        s -> new PlayEventEntity(s.getLong(0), s.getText(1), text(s, 2), s.getLong(3), s.getLong(4), s.isNull(5) ? null : s.getLong(5), s.getLong(6) != 0L, s.getLong(7) != 0L, text(s, 8)), limit, offset);
  }

  // Paged in user_key order.
  @Override
  public List getLyricsPage(final int limit, final int offset) {
    // user_edited is stored as 0/1 and read as a boolean.
    return rows("SELECT user_key, json, user_edited FROM lyrics ORDER BY user_key LIMIT ? OFFSET ?",
        s -> new LyricsEntity(s.getText(0), s.getText(1), s.getLong(2) != 0L), limit, offset);
  }

  // ── helpers ──────────────────────────────────────────────────────────────

  private interface Reader<R> {
    /**
     * Called once per result row while the statement sits on that row; it must only read columns,
     * not step.
     */
    R read(SQLiteStatement statement);
  }

  // A fresh reader per query: it looks the 83 column indices up on its first row.
  private static Reader<TrackEntity> trackReader() {
    // A one-slot array holder, because the lambda cannot assign a captured local; it stays null
    // until the first row, so an empty result does no lookup. In rowsIn the same reader serves all
    // chunks, so the lookup runs once.
    final int[][] columns = new int[1][];
    return s -> {
      if (columns[0] == null) columns[0] = TrackRows.columns(s);
      return TrackRows.read(s, columns[0]);
    };
  }

  // Column 0 and 1 (id, album_title_key) are read as non-null; artist, genre and match keys may be
  // null.
  private static TrackRef readRef(SQLiteStatement s) {
    return new TrackRef(s.getText(0), s.getText(1), text(s, 2), text(s, 3), text(s, 4));
  }

  // Keeps SQL NULL as Java null instead of reading it as text.
  private static String text(SQLiteStatement s, int i) {
    return s.isNull(i) ? null : s.getText(i);
  }

  // Keeps NULL as null; other values are narrowed from long to int.
  private static Integer integer(SQLiteStatement s, int i) {
    return s.isNull(i) ? null : (int) s.getLong(i);
  }

  // null for an empty list, else the first string.
  private static String first(List list) {
    return list.isEmpty() ? null : (String) list.get(0);
  }

  // With n = 3, head "... IN (" and tail ")" this yields "... IN (?,?,?)"; the placeholder count
  // must equal the number of values later bound.
  private static String inSql(String head, int n, String tail) {
    final StringBuilder _stringBuilder = new StringBuilder(head);
    StringUtil.appendPlaceholders(_stringBuilder, n);
    return _stringBuilder.append(tail).toString();
  }

  // Binds in order; a collection argument binds each of its elements (the IN list).
  private static void bindArgs(SQLiteStatement stmt, Object[] args) {
    // SQLite parameters are numbered from 1.
    int index = 1;
    for (Object arg : args) {
      // Arguments ("k", 20, 40) bind to 1, 2 and 3; a three-element list followed by a limit binds
      // to 1 to 3, then 4.
      for (Object value : arg instanceof Collection ? (Collection<?>) arg : java.util.Collections.singletonList(arg)) {
        if (value == null) {
          stmt.bindNull(index);
        } else if (value instanceof Number) {
          // Any Number, Integer limits included, is bound as a 64-bit integer.
          stmt.bindLong(index, ((Number) value).longValue());
        } else {
          // Every other value is bound as text from toString.
          stmt.bindText(index, value.toString());
        }
        index++;
      }
    }
  }

  // Prepares, binds and steps through every row, collecting one reader result each.
  private static <R> List<R> read(SQLiteConnection connection, String sql, Reader<R> reader, Object[] args) {
    final SQLiteStatement _stmt = connection.prepare(sql);
    try {
      bindArgs(_stmt, args);
      final List<R> _result = new ArrayList<>();
      while (_stmt.step()) {
        _result.add(reader.read(_stmt));
      }
      return _result;
    } finally {
      // Closes the statement even when binding or the reader throws.
      _stmt.close();
    }
  }

  // Runs a write statement, then reads SQLite's changes() on the same connection, which reports
  // the rows changed by the last completed statement there.
  private static int change(SQLiteConnection connection, String sql, Object[] args) {
    final SQLiteStatement _stmt = connection.prepare(sql);
    try {
      bindArgs(_stmt, args);
      // A write yields no rows, so a single step runs it to completion.
      _stmt.step();
    } finally {
      _stmt.close();
    }
    // Must run on the same connection and right after the write, or it reports some other
    // statement's count.
    final SQLiteStatement _changes = connection.prepare("SELECT changes()");
    try {
      // 0 if changes() returns no row.
      return _changes.step() ? (int) _changes.getLong(0) : 0;
    } finally {
      _changes.close();
    }
  }

  // One statement in a read-only, non-transactional performBlocking call.
  private <R> List<R> rows(final String sql, final Reader<R> reader, final Object... args) {
    return (List<R>) DBUtil.performBlocking(__db, true, false, (__connection) -> read((SQLiteConnection) __connection, sql, reader, args));
  }

  // head + placeholders + tail, run once per 900 keys; the results are concatenated in key order.
  private <R> List<R> rowsIn(final String head, final List keys, final String tail, final Reader<R> reader) {
    // All chunks run on one connection within one performBlocking call; results are appended chunk
    // by chunk.
    return (List<R>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final List<R> _result = new ArrayList<>();
      for (List chunk : (List<List>) CollectionsKt.chunked(keys, CHUNK)) {
        // Each chunk gets SQL sized to its own length, so the last, shorter chunk has fewer
        // placeholders.
        _result.addAll(read((SQLiteConnection) __connection, inSql(head, chunk.size(), tail), reader, new Object[] {chunk}));
      }
      return _result;
    });
  }

  // A fresh trackReader per call, so each query does its own column lookup.
  private List tracks(final String sql, final Object... args) {
    return rows(sql, trackReader(), args);
  }

  private List strings(final String sql, final Object... args) {
    // Reads column 0 of each row as text.
    return rows(sql, s -> s.getText(0), args);
  }

  private List letters(final String sql, final Object... args) {
    // Expects the letter in column 0 and the count in column 1.
    return rows(sql, s -> new LetterCount(s.getText(0), (int) s.getLong(1)), args);
  }

  private int count(final String sql, final Object... args) {
    final List<Long> _rows = rows(sql, s -> s.getLong(0), args);
    // Yields 0 when the query returns no row; the long count is narrowed to int.
    return _rows.isEmpty() ? 0 : (int) (long) _rows.get(0);
  }

  // Runs one write in a write transaction and returns its changed-row count.
  private int execute(final String sql, final Object... args) {
    return (Integer) DBUtil.performBlocking(__db, false, true, (__connection) -> change((SQLiteConnection) __connection, sql, args));
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * No type converters are needed, so this list is empty.
     */
    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return CollectionsKt.emptyList();
    }
  }
}
