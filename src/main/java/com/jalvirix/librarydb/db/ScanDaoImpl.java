/*
 * Runs every query and write of the scanner tables through DBUtil.performBlocking, whose two flags
 * ask either for a read-only connection without a transaction or for a writable one inside a
 * transaction. Inside each lambda a statement is prepared, its arguments are bound, it is stepped,
 * and it is closed in a finally block. Variable-length IN lists are built by withPlaceholders and
 * filled by bindAll, which keeps placeholder order and argument order aligned. Row readers such as
 * readScanRows map column indexes straight onto constructor arguments, so each SELECT's column
 * order and its reader must change together.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import static com.jalvirix.librarydb.db.Binding.intOrNull;
import static com.jalvirix.librarydb.db.Binding.longOrNull;
import static com.jalvirix.librarydb.db.Binding.textOrNull;

/**
 * The scanner's tables: volume, scan_job, scan_blacklist and scan_inflight, and the scan rows of
 * track (ScanRow: the columns a scan compares a file with). Queries pass true, false before the
 * lambda and writes false, true, as in LibraryDaoImpl. The list queries take one placeholder per
 * element; ScanDao's chunked helpers keep the lists at 900 or fewer.
 */
@SuppressWarnings({"unchecked", "deprecation", "rawtypes"})
public final class ScanDaoImpl extends ScanDao {
  // Companion that only exposes getRequiredConverters and holds no state.
  public static final Companion Companion = new Companion();

  // id, user_key, mediastore_id, source_size, source_mtime, external_library_id, external_status,
  // document_id, volume_id: the order of ScanRow's constructor and of readScanRows.
  private static final String SCAN_ROW = "SELECT id, user_key, mediastore_id, source_size, source_mtime, external_library_id, external_status, document_id, volume_id FROM track";

  // The database every call runs against; it is only handed to DBUtil.performBlocking, which
  // acquires and releases the connection.
  private final RoomDatabase __db;

  // Room's upsert adapter tries the insert first and runs the paired update when the key already
  // exists, so insertVolume replaces a stored volume with the same id.
  private final EntityUpsertAdapter __upsertAdapterOfVolumeEntity;

  // Update-only adapter for updateVolumes, a separate instance from the update half of the upsert
  // pair.
  private final EntityDeleteOrUpdateAdapter __updateAdapterOfVolumeEntity;

  // Lets insertScanJob replace a job whose id is already stored instead of failing.
  private final EntityUpsertAdapter __upsertAdapterOfScanJobEntity;

  // Adapter pair behind upsertBlacklist.
  private final EntityUpsertAdapter __upsertAdapterOfScanBlacklistEntity;

  // INSERT OR ABORT with nullif(?, 0): a new job (id 0) gets its id from AUTOINCREMENT.
  private final EntityInsertAdapter __insertAdapterOfScanJobEntity;

  // Creates each adapter once, so every write reuses it; VolumeUpdateAdapter is built twice, once
  // inside the upsert pair and once on its own for updateVolumes.
  public ScanDaoImpl(RoomDatabase __db) {
    super();
    this.__db = __db;
    this.__upsertAdapterOfVolumeEntity = new EntityUpsertAdapter(new VolumeInsertAdapter(), new VolumeUpdateAdapter());
    this.__updateAdapterOfVolumeEntity = new VolumeUpdateAdapter();
    this.__upsertAdapterOfScanJobEntity = new EntityUpsertAdapter(new ScanJobInsertAdapter(), new ScanJobUpdateAdapter());
    this.__insertAdapterOfScanJobEntity = new ScanJobAbortInsertAdapter();
    this.__upsertAdapterOfScanBlacklistEntity = new EntityUpsertAdapter(new ScanBlacklistInsertAdapter(), new ScanBlacklistUpdateAdapter());
  }

  // ---- volume ----

  @Override
  public void insertVolume(final VolumeEntity volumeEntity) {
    // Writable connection inside a transaction; the upsert covers this single entity.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __upsertAdapterOfVolumeEntity.upsert((SQLiteConnection) __connection, volumeEntity);
      return Unit.INSTANCE;});
  }

  // Updates each stored volume by id; a volume with no row is left out.
  @Override
  public void updateVolumes(final List list) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __updateAdapterOfVolumeEntity.handleMultiple((SQLiteConnection) __connection, (List<VolumeEntity>) list);
      return Unit.INSTANCE;});
  }

  @Override
  public List getVolumes() {
    final String _sql = "SELECT id, label, removable, state, last_seen_at, ms_version, ms_generation FROM volume ORDER BY id";
    // A null id makes readVolumes skip binding, since this SQL has no placeholder.
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readVolumes((SQLiteConnection) __connection, _sql, null);});
  }

  @Override
  public VolumeEntity getVolume(final String id) {
    final String _sql = "SELECT id, label, removable, state, last_seen_at, ms_version, ms_generation FROM volume WHERE id = ?";
    final List<VolumeEntity> rows = (List<VolumeEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readVolumes((SQLiteConnection) __connection, _sql, id);});
    // Returns the first matching row, or null when no volume has this id.
    return rows.isEmpty() ? null : rows.get(0);
  }

  // ---- scan_job ----

  @Override
  public void insertScanJob(final ScanJobEntity scanJobEntity) {
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __upsertAdapterOfScanJobEntity.upsert((SQLiteConnection) __connection, scanJobEntity);
      return Unit.INSTANCE;});
  }

  @Override
  public long insertScanJobId(final ScanJobEntity scanJobEntity) {
    // Unlike insertScanJob, a job whose id already exists makes this insert abort rather than
    // update; the boxed Long result is unboxed to the row id.
    return (Long) DBUtil.performBlocking(__db, false, true, (__connection) -> {
      return __insertAdapterOfScanJobEntity.insertAndReturnId((SQLiteConnection) __connection, scanJobEntity);});
  }

  @Override
  public ScanJobEntity getLatestScanJob() {
    // The highest id is the most recently inserted job; an empty table yields null.
    final String _sql = "SELECT id, kind, state, phase, started_at, updated_at, finished_at, done, total, written, error FROM scan_job ORDER BY id DESC LIMIT 1";
    final List<ScanJobEntity> rows = (List<ScanJobEntity>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanJobs((SQLiteConnection) __connection, _sql);});
    return rows.isEmpty() ? null : rows.get(0);
  }

  // Newest job first.
  @Override
  public List getScanJobs() {
    final String _sql = "SELECT id, kind, state, phase, started_at, updated_at, finished_at, done, total, written, error FROM scan_job ORDER BY id DESC";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanJobs((SQLiteConnection) __connection, _sql);});
  }

  // list holds job ids (Long).
  @Override
  public void deleteScanJobs(final List list) {
    // The ids are Numbers, so bindAll binds them as integers; a chunk of three ids becomes DELETE
    // FROM scan_job WHERE id IN (?,?,?).
    execIn("DELETE FROM scan_job WHERE id IN (", list, ")");
  }

  // ---- scan_blacklist ----

  @Override
  public List getBlacklist() {
    // Ordered by at, then key, so entries sharing an at value still come back in a fixed order.
    final String _sql = "SELECT `key`, size, mtime, reason, `at` FROM scan_blacklist ORDER BY `at`, `key`";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // The empty list binds nothing, which matches this SQL's lack of placeholders.
      return readBlacklist((SQLiteConnection) __connection, _sql, CollectionsKt.emptyList());});
  }

  // The number of blacklisted files.
  @Override
  public int countBlacklist() {
    return countOf("SELECT COUNT(*) FROM scan_blacklist", null);
  }

  @Override
  public void clearBlacklist() {
    // With an empty list and an empty tail, withPlaceholders adds nothing, so this runs a plain
    // DELETE FROM scan_blacklist and removes every entry.
    execIn("DELETE FROM scan_blacklist", CollectionsKt.emptyList(), "");
  }

  @Override
  protected List queryByKeys(final List list) {
    // One placeholder per key; ScanDao.getByKeysChunked calls this with at most 900 keys at a
    // time.
    final String _sql = withPlaceholders("SELECT `key`, size, mtime, reason, `at` FROM scan_blacklist WHERE `key` IN (", list.size(), ")");
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readBlacklist((SQLiteConnection) __connection, _sql, list);});
  }

  @Override
  protected void deleteByKeys(final List keys) {
    // Called once per chunk by ScanDao.deleteByKeysChunked, each call in its own performBlocking
    // write.
    execIn("DELETE FROM scan_blacklist WHERE `key` IN (", keys, ")");
  }

  // ---- scan_inflight ----

  // Oldest batch first.
  @Override
  public List getInflight() {
    final String _sql = "SELECT `key`, uri, batch_size, started_at, size, mtime FROM scan_inflight ORDER BY started_at, `key`";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        final List<ScanInflightEntity> _result = new ArrayList<ScanInflightEntity>();
        while (_stmt.step()) {
          // batch_size is narrowed from long to int; size and mtime may be null, while key, uri
          // and started_at are read as required values.
          _result.add(new ScanInflightEntity(_stmt.getText(0), _stmt.getText(1), (int) _stmt.getLong(2),
              _stmt.getLong(3), longOrNull(_stmt, 4), longOrNull(_stmt, 5)));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  @Override
  public int countInflight() {
    return countOf("SELECT COUNT(*) FROM scan_inflight", null);
  }

  // list holds scan_inflight keys.
  @Override
  protected void deleteInflightByKeys(final List list) {
    execIn("DELETE FROM scan_inflight WHERE `key` IN (", list, ")");
  }

  @Override
  public void upsertBlacklist(final List<ScanBlacklistEntity> entries) {
    // The whole list is upserted inside one transaction, so a failure part-way leaves none of
    // these entries written.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      __upsertAdapterOfScanBlacklistEntity.upsert((SQLiteConnection) __connection, entries);
      return Unit.INSTANCE;});
  }

  @Override
  public void deleteAllInflight() {
    // Same empty-list form as clearBlacklist: the SQL has no WHERE, so every in-flight row is
    // removed.
    execIn("DELETE FROM scan_inflight", CollectionsKt.emptyList(), "");
  }

  // ---- scan rows of track ----

  // The first rows, in id order, of the tracks that came from MediaStore.
  @Override
  public List getFirstPage(final long limit) {
    // limit is a long, so listOf boxes it as a Long and bindAll binds it as an integer.
    final String _sql = SCAN_ROW + " WHERE mediastore_id IS NOT NULL ORDER BY id LIMIT ?";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanRows((SQLiteConnection) __connection, _sql, CollectionsKt.listOf(limit));});
  }

  @Override
  public List getFolderPage(final String folder, final int limit) {
    final String _sql = SCAN_ROW + " WHERE folder_key = ? ORDER BY id LIMIT ?";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      // folder binds at index 1 and the widened limit at index 2, matching the placeholder order.
      return readScanRows((SQLiteConnection) __connection, _sql, CollectionsKt.listOf(folder, (long) limit));});
  }

  // Keyset page: the rows of the volume after cursor (a track id), in id order.
  @Override
  public List getVolumePage(final String volume, final String cursor, final int limit) {
    // id > ? returns the rows after the last id of the previous page; cursor must be non-null,
    // because bindAll treats any non-String as a Number.
    final String _sql = SCAN_ROW + " WHERE volume_id = ? AND id > ? ORDER BY id LIMIT ?";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanRows((SQLiteConnection) __connection, _sql, CollectionsKt.listOf(volume, cursor, (long) limit));});
  }

  @Override
  protected List getScanRowsByIds(final List list) {
    // One placeholder per id; ScanDao.getScanRowsByIdsChunked keeps each call to at most 900.
    final String _sql = withPlaceholders(SCAN_ROW + " WHERE id IN (", list.size(), ")");
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanRows((SQLiteConnection) __connection, _sql, list);});
  }

  // ids are MediaStore ids, which are unique only within one volume.
  @Override
  protected List queryByIdsInVolume(final String volumeId, final List ids) {
    final String _sql = withPlaceholders(SCAN_ROW + " WHERE volume_id = ? AND mediastore_id IN (", ids.size(), ")");
    final ArrayList<Object> args = new ArrayList<Object>();
    // volumeId is added first because its placeholder comes before the IN list, so a full chunk of
    // 900 ids binds 901 values.
    args.add(volumeId);
    args.addAll(ids);
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanRows((SQLiteConnection) __connection, _sql, args);});
  }

  @Override
  public List getTrackIdsForVolume(final String volumeId) {
    final String _sql = "SELECT id FROM track WHERE volume_id = ? ORDER BY id";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        // The one text argument is the volume id, and only the id column is read.
        _stmt.bindText(1, volumeId);
        final List<String> _result = new ArrayList<String>();
        while (_stmt.step()) {
          _result.add(_stmt.getText(0));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  @Override
  public int countByVolume(final String volume) {
    // countOf binds volume as its single text argument.
    return countOf("SELECT COUNT(*) FROM track WHERE volume_id = ?", volume);
  }

  @Override
  public int countByFolder(final String folder) {
    return countOf("SELECT COUNT(*) FROM track WHERE folder_key = ?", folder);
  }

  // Tracks whose file has this name, wherever it is stored.
  @Override
  public List loadBySourceName(final String sourceName) {
    // Ordered by id, so tracks with the same file name come back in a fixed order.
    final String _sql = SCAN_ROW + " WHERE source_name = ? ORDER BY id";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      return readScanRows((SQLiteConnection) __connection, _sql, CollectionsKt.listOf(sourceName));});
  }

  @Override
  public List getFolderOrder(final String folder) {
    // No ORDER BY, so the rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT id, display_disc_no, display_track_no, source_name, title_sort FROM track WHERE folder_key = ?";
    return (List) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        _stmt.bindText(1, folder);
        final List<FolderOrderRow> _result = new ArrayList<FolderOrderRow>();
        while (_stmt.step()) {
          // Disc and track numbers go through intOrNull; source_name is tested with isNull before
          // getText, while title_sort is read directly.
          _result.add(new FolderOrderRow(_stmt.getText(0), intOrNull(_stmt, 1), intOrNull(_stmt, 2),
              _stmt.isNull(3) ? null : _stmt.getText(3), _stmt.getText(4)));
        }
        return _result;
      } finally {
        _stmt.close();
      }});
  }

  // The keys are read 900 to a statement within one read.
  @Override
  public List<ScanRow> findByUserKeys(final List<String> userKeys) {
    // One read-only performBlocking covers every chunk, so all chunks use the same connection; an
    // empty list yields no chunk, runs no statement and returns an empty list.
    return (List<ScanRow>) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final List<ScanRow> _result = new ArrayList<ScanRow>();
      for (List<String> chunk : CollectionsKt.chunked(userKeys, 900)) {
        // The SQL is rebuilt for each chunk because the last chunk may be shorter; 1000 keys give
        // chunks of 900 and 100.
        final String _sql = withPlaceholders(SCAN_ROW + " WHERE user_key IN (", chunk.size(), ")");
        _result.addAll(readScanRows((SQLiteConnection) __connection, _sql, chunk));
      }
      return _result;});
  }

  // ---- shared helpers ----

  private int countOf(final String _sql, final String arg) {
    // Read-only call; the Number cast and intValue unwrap the boxed result.
    return ((Number) DBUtil.performBlocking(__db, true, false, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        // A null arg means the SQL has no placeholder, as in the whole-table counts.
        if (arg != null) {
          _stmt.bindText(1, arg);
        }
        // The long count is narrowed to int; 0 is returned only if no row comes back.
        return _stmt.step() ? (int) _stmt.getLong(0) : 0;
      } finally {
        _stmt.close();
      }})).intValue();
  }

  // head, one placeholder per element of list, tail; the elements are bound in list order.
  private void execIn(final String head, final List list, final String tail) {
    final String _sql = withPlaceholders(head, list.size(), tail);
    // Each execIn call is its own write transaction.
    DBUtil.performBlocking(__db, false, true, (__connection) -> {
      final SQLiteStatement _stmt = ((SQLiteConnection) __connection).prepare(_sql);
      try {
        bindAll(_stmt, list);
        // A single step runs the DELETE; it returns no rows, so the result is not read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }});
  }

  // For head ending in IN (, count 3 and tail ), the result ends in IN (?,?,?); a count of 0
  // appends nothing and leaves head plus tail.
  private static String withPlaceholders(final String head, final int count, final String tail) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append(head);
    StringUtil.appendPlaceholders(_stringBuilder, count);
    _stringBuilder.append(tail);
    return _stringBuilder.toString();
  }

  // Strings bind as text, numbers as integers, from index 1 in list order.
  private static void bindAll(final SQLiteStatement _stmt, final List args) {
    // Starts at 1 because SQLite parameter indexes are 1-based.
    int _argIndex = 1;
    for (Object arg : args) {
      // Each element must be a String or a non-null Number, since anything else fails the Number
      // cast; for listOf("a", 5L), "a" binds as text at 1 and 5 as an integer at 2.
      if (arg instanceof String) {
        _stmt.bindText(_argIndex, (String) arg);
      } else {
        _stmt.bindLong(_argIndex, ((Number) arg).longValue());
      }
      _argIndex++;
    }
  }

  // Takes the caller's connection, so it runs inside that caller's performBlocking and opens no
  // transaction of its own.
  private static List<ScanRow> readScanRows(final SQLiteConnection _connection, final String _sql, final List args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      bindAll(_stmt, args);
      final List<ScanRow> _result = new ArrayList<ScanRow>();
      while (_stmt.step()) {
        // id and user_key are read as required text; mediastore_id, source_size and source_mtime
        // are nullable longs, and the other four are nullable text.
        _result.add(new ScanRow(_stmt.getText(0), _stmt.getText(1), longOrNull(_stmt, 2), longOrNull(_stmt, 3),
            longOrNull(_stmt, 4), textOrNull(_stmt, 5), textOrNull(_stmt, 6), textOrNull(_stmt, 7), textOrNull(_stmt, 8)));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<VolumeEntity> readVolumes(final SQLiteConnection _connection, final String _sql, final String id) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      // id is null for the unfiltered query, and then nothing is bound.
      if (id != null) {
        _stmt.bindText(1, id);
      }
      final List<VolumeEntity> _result = new ArrayList<VolumeEntity>();
      while (_stmt.step()) {
        // removable is stored as an integer, and any nonzero value becomes true; last_seen_at is
        // required, while ms_generation may be null.
        _result.add(new VolumeEntity(_stmt.getText(0), textOrNull(_stmt, 1), _stmt.getLong(2) != 0L, _stmt.getText(3),
            _stmt.getLong(4), textOrNull(_stmt, 5), longOrNull(_stmt, 6)));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<ScanJobEntity> readScanJobs(final SQLiteConnection _connection, final String _sql) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      final List<ScanJobEntity> _result = new ArrayList<ScanJobEntity>();
      while (_stmt.step()) {
        // done, total and written are narrowed from long to int; phase, finished_at and error may
        // be null.
        _result.add(new ScanJobEntity(_stmt.getLong(0), _stmt.getText(1), _stmt.getText(2), textOrNull(_stmt, 3),
            _stmt.getLong(4), _stmt.getLong(5), longOrNull(_stmt, 6), (int) _stmt.getLong(7), (int) _stmt.getLong(8),
            (int) _stmt.getLong(9), textOrNull(_stmt, 10)));
      }
      return _result;
    } finally {
      _stmt.close();
    }
  }

  private static List<ScanBlacklistEntity> readBlacklist(final SQLiteConnection _connection, final String _sql, final List keys) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      bindAll(_stmt, keys);
      final List<ScanBlacklistEntity> _result = new ArrayList<ScanBlacklistEntity>();
      while (_stmt.step()) {
        // at is read as a required long; size, mtime and reason may be null.
        _result.add(new ScanBlacklistEntity(_stmt.getText(0), longOrNull(_stmt, 1), longOrNull(_stmt, 2),
            textOrNull(_stmt, 3), _stmt.getLong(4)));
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
     * Returns an empty list, so this DAO declares no type converters.
     */
    public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
      return kotlin.collections.CollectionsKt.emptyList();
    }
  }
}
