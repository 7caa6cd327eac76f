/*
 * Opens the library database and serves cached counts, letter indexes and pages from it. openAt
 * writes an in-progress marker and may run an integrity check. It sets a corrupt file aside,
 * restores the latest backup after a set-aside, and then writes the marker back. getOrOpen keeps
 * one shared store and publishes each open attempt through state. Reads go through readThrough,
 * which reuses a stored value only while the revision it was computed at still matches. Paging
 * pairs each total with its items through pageWithTotal so both come from one revision, and the
 * sync writers put each batch in a single transaction.
 */
package com.jalvirix.librarydb.db

import android.content.Context
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.os.Looper
import android.util.Log
import com.jalvirix.librarydb.db.Integrity.Check
import com.jalvirix.librarydb.db.Integrity.Info
import com.jalvirix.librarydb.db.Integrity.Policy
import app.library.sync.LibraryOpenMaintenance
import model.TrackResolver
import text.TextNormalizer
import java.io.File
import java.io.IOException

/**
 * Store da biblioteca: abre o banco (com checagem de integridade e recuperação), guarda leituras
 * em cache por revisão e pagina as listas de forma consistente.
 */
internal class LibraryStore private constructor(
    val database: LibraryDatabase,
    /** Arquivo do banco. */
    internal val dbFile: File,
    val mutationHub: TransactionRunner,
    val backups: LibraryBackup,
    /** True quando o arquivo corrompido foi posto de lado nesta abertura. */
    val recovered: Boolean,
    /** Cópia corrompida posta de lado, ou null. */
    private val storeDir: File?,
) {
    /**
     * Shared by every cached, cachedOffline, revisioned and revisionedOffline read; each get and
     * put locks on this object.
     */
    private val cache = RevisionLruCache()

    /**
     * Created on first access and bound to this store.
     */
    val queries: LibraryQueries by lazy { LibraryQueries(this) }

    /**
     * The "c:" prefix keeps these entries apart from the other helpers' entries for the same key.
     * A value is reused only while content_revision is unchanged.
     */
    fun <T> cached(key: String, compute: () -> T): T = readThrough("c:$key", contentRevision, compute)

    /**
     * offline_revision is part of the key, so a new offline revision looks up a new entry. The
     * stored value is still checked against contentRevision.
     */
    fun <T> cachedOffline(key: String, compute: () -> T): T = readThrough("o:$key\u0001${offlineRevision}", contentRevision, compute)

    /**
     * Same keying as cachedOffline, but the value is checked against the read generation instead
     * of the content revision.
     */
    fun <T> revisionedOffline(key: String, compute: () -> T): T = readThrough("or:$key\u0001${offlineRevision}", revision, compute)

    /** Watermark de conteúdo. */
    val contentRevision: Long
        get() = database.metaDao().longValue("content_revision") ?: 0L

    /** Watermark offline. */
    val offlineRevision: Long
        get() = database.metaDao().longValue("offline_revision") ?: 0L

    /** Geração de leitura: uma página consistente carrega a geração em que foi lida. */
    val revision: Long
        get() = database.metaDao().revisionValue()

    /**
     * Invalidated by any change of the read generation, not only of content_revision.
     */
    fun <T> revisioned(key: String, compute: () -> T): T = readThrough("r:$key", revision, compute)

    @Suppress("UNCHECKED_CAST")
    private fun <T> readThrough(key: String, revision: Long, compute: () -> T): T {
        // The revision argument was read before compute runs. Example: stored (5, 42) with current
        // revision 5 returns 42; with revision 6 the value is recomputed and replaces the entry.
        synchronized(cache) { cache.get(key) }?.let { (rev, value) -> if (rev == revision) return value as T }
        // Runs outside the lock, so a slow query does not block other cache users, and two threads
        // may compute the same key at once.
        val fresh = compute()
        // The value is tagged with the revision read before compute. A change during compute
        // therefore forces a recompute on the next call.
        synchronized(cache) { cache.put(key, revision to fresh) }
        return fresh
    }

    fun countTrackArtists(): Int =
        cached("trackArtists") { database.browseDao().countAllTrackArtists() }

    fun lettersTrackArtists(): List<LetterStart> =
        cached("letters:trackArtists") { lettersOf(database.browseDao().trackArtistLetters()) }

    fun countPlayable(): Int =
        cached("songs") { database.trackDao().countPlayableSongs() }

    /** Letras das faixas filtradas por [by] ("genre", "trackArtist" ou outra chave). */
    fun lettersByKey(by: String, key: String): List<LetterStart> = cached("letters:$by:$key") {
        val tdao = database.trackDao()
        // Any by value other than "genre" or "trackArtist" uses the artist query. The cache key
        // includes both by and key.
        lettersOf(
            if (by == "genre") tdao.getTitleLettersByGenre(key)
            else if (by == "trackArtist") tdao.getTitleLettersByTrackArtist(key)
            else tdao.getTitleLettersByArtist(key)
        )
    }

    fun countArtists(): Int =
        cached("artists") { database.browseDao().countArtists() }

    fun countAlbums(): Int =
        cached("albums") { database.browseDao().countAllAlbums() }

    fun countGenres(): Int =
        cached("genres") { database.browseDao().countGenres() }

    fun countFavorites(): Int =
        revisioned("favorites") { database.trackDao().countFavoriteTracks() }
    fun lettersFavorites(): List<LetterStart> =
        revisioned("letters:favorites") { lettersOf(database.trackDao().getFavoriteTitleLetters()) }

    fun playlistCounts(): Map<String, Int> = revisioned("playlistCounts") {
        // A playlist with no count row is absent from the map. If a playlist id appears twice,
        // associate keeps the last row.
        database.playlistDao().countTracksByPlaylist().associate { it.playlistId to it.trackCount }
    }

    // ── Paginação por offset ─────────────────────────────────────────────────
    //
    // Até a metade, lê da borda inicial; além disso, lê do fim na ordem reversa e inverte.
    // Os DAOs recebem (limit, offset).

    private fun <T> mergedPage(
        total: Int, offset: Int, count: Int,
        fromStart: (Int, Int) -> List<T>,
        fromEnd: (Int, Int) -> List<T>,
    ): List<T> {
        // An offset at or past the total yields an empty page without querying.
        if (offset >= total) return emptyList()
        // Offsets up to half the total read forward. With total 100, offset 50 still reads from
        // the start.
        if (offset <= total / 2) return fromStart(count, offset)
        // Example: total 100, offset 80, count 10 gives anchor 90, so fromEnd(10, 10) returns rows
        // 89..80, which are then reversed. With offset 95 the anchor is capped at 100, giving
        // fromEnd(5, 0). Each reverse query must order its rows exactly opposite to its forward
        // query, or pages will not line up.
        val anchor = minOf(total, offset + count)
        return fromEnd(anchor - offset, total - anchor).reversed()
    }

    fun pagedSorted(sort: TrackSort, offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        // The total comes from countPlayable, which is cached against contentRevision.
        return pageWithTotal(::countPlayable) { total ->
            when (sort) {
                TrackSort.TITLE -> mergedPage(total, offset, limit, db::songsByTitle, db::songsByTitleRev)
                TrackSort.ARTIST -> mergedPage(total, offset, limit, db::songsByArtist, db::songsByArtistRev)
                TrackSort.ALBUM -> mergedPage(total, offset, limit, db::songsByAlbum, db::songsByAlbumRev)
                TrackSort.ADDED -> mergedPage(total, offset, limit, db::songsByAdded, db::songsByAddedRev)
            }
        }
    }

    fun pagedFavorites(offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        // Reads straight from the offset, with no reverse query.
        return page({ db.getFavoritesPage(limit, offset) }, ::countFavorites)
    }

    fun pagedFiveStars(offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        return page({ db.getFiveStarsPage(limit, offset) }, {
            // Kept under its own key and invalidated by any revision change.
            revisioned("fiveStars") { db.countFiveStars() }
        })
    }

    fun pagedTopRated(offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        return page({ db.getTopRatedPage(limit, offset) }, {
            revisioned("topRated") { db.countTopRated() }
        })
    }

    fun pagedTrackArtists(offset: Int, limit: Int): Page<ArtistEntity> {
        val browse = database.browseDao()
        return page({
            // An empty page skips the spelling lookup. Example of the naming rule: spellings
            // "A":3, "a":3 and "B":1 pick "A", since ties fall to string order.
            val rows = browse.fetchPage(limit, offset)
            // Each artist is named by its most used spelling (ties: the first by name), as the offline
            // page (LibraryQueries.trackArtistsPage) names it.
            val names: Map<String, String> = if (rows.isEmpty()) emptyMap() else
                database.trackDao().getTrackArtistSpellings(rows.map { it.artistKey })
                    .groupBy { it.artistKey }
                    .mapValues { (_, group) ->
                        group.sortedWith(compareByDescending<ArtistRow> { it.count }.thenBy { it.displayName })
                            .first().displayName
                    }
            rows.map {
                // Artists with no track row get an empty name.
                ArtistEntity(it.artistKey, names[it.artistKey] ?: "", it.artistSort,
                    TrackResolver.letterOf(it.artistSort), it.trackCount, it.albumCount)
            }
        }, ::countTrackArtists)
    }

    fun pagedAlbumsOrdered(order: SortOrder, offset: Int, limit: Int): Page<AlbumRow> {
        val browse = database.browseDao()
        return page({
            when (order) {
                SortOrder.TITLE -> browse.fetchTitlePage(limit, offset)
                SortOrder.GENRE -> {
                    // Álbuns SEM gênero fecham a série, depois dos que têm gênero.
                    val withGenre = cached("albums:withGenre") { browse.countAlbumsHavingGenre() }
                    // The first withGenre rows come from albumsByGenrePage and the rest from
                    // albumsWithoutGenrePage, re-based to start at 0. With withGenre 30, offset 25 and
                    // limit 10, that is 5 head rows plus albumsWithoutGenrePage(5, 0). At offset 40 it is
                    // albumsWithoutGenrePage(10, 10).
                    val head = if (offset < withGenre) browse.albumsByGenrePage(limit, offset) else emptyList()
                    // If the genre part already filled the limit, the query for albums without a
                    // genre is skipped.
                    val remaining = limit - head.size
                    if (remaining <= 0) head
                    else head + browse.albumsWithoutGenrePage(remaining, maxOf(0, offset - withGenre))
                }
                // Cover flow pages albums in artist order.
                SortOrder.COVER_FLOW -> browse.albumsByArtistPage(limit, offset)
                SortOrder.ADDED -> browse.albumsByAddedPage(limit, offset)
            }
        }, ::countAlbums)
    }

    fun pagedArtistsList(offset: Int, limit: Int): Page<Folder> {
        val browse = database.browseDao()
        return page({ browse.artistsPage(limit, offset) }, ::countArtists)
    }

    fun pagedGenres(offset: Int, limit: Int): Page<GenreEntity> {
        val browse = database.browseDao()
        return page({ browse.genresPage(limit, offset) }, ::countGenres)
    }

    fun pagedGenre(genreKey: String, offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        // Each genre's count is cached under its own key against contentRevision.
        return pageWithTotal({ cached("genre:$genreKey") { db.countByGenre(genreKey) } }) { total ->
            mergedPage(total, offset, limit,
                { l, o -> db.getTracksByGenrePage(genreKey, l, o) },
                { l, o -> db.getTracksByGenrePageDesc(genreKey, l, o) })
        }
    }

    fun pagedHiRes(offset: Int, limit: Int): Page<TrackView> {
        val db = database.trackDao()
        return page({ db.getHiResPage(limit, offset) }, { cached("hiRes") { db.countHiRes() } })
    }

    fun pagedPlaylist(playlistId: String, offset: Int, limit: Int): Page<TrackView> {
        val dao = database.playlistDao()
        // A playlist missing from playlistCounts reports a total of 0.
        return page({ dao.getPage(playlistId, limit, offset) }) { playlistCounts()[playlistId] ?: 0 }
    }

    /** Busca por texto; consultas com menos de 2 caracteres não vão ao banco. */
    fun search(q: String, limit: Int = 500): Page<TrackView> {
        // The length check applies to the normalized, trimmed text, not to the raw input.
        val query = TextNormalizer.normalize(q).trim()
        // Even a skipped query carries the current revision.
        if (query.length < 2) return Page(emptyList(), 0, revision)
        // The total callback returns -1 so no count query runs. The page is still stamped with a
        // consistent revision.
        val found = page({ database.trackDao().searchTracks(query, limit) }, { -1 })
        // The reported total is the number of rows returned, so it is bounded by what the search
        // returned.
        return found.copy(total = found.items.size)
    }

    fun lettersBy(list: LetterSource): List<LetterStart> = cached("letters:$list") {
        val counts = when (list) {
            LetterSource.SONGS -> database.trackDao().getSongTitleLetters()
            LetterSource.ALBUMS -> database.browseDao().albumLetters()
            LetterSource.ARTISTS -> database.browseDao().artistLetters()
        }
        // Unlike lettersOf, entries are not merged by sort key. Each start is the running sum of
        // earlier counts: A:3, B:2, C:4 gives starts 0, 3 and 5.
        var start = 0
        counts.sortedWith(compareBy(TextNormalizer.collator()) { it.letter }).map { letter ->
            LetterStart(letter.letter, start, letter.count).also { start += letter.count }
        }
    }

    /** Álbuns sem gênero entram no índice sintético '#'. */
    fun lettersAlbumGenre(): List<LetterStart> = cached("letters:albumGenre") {
        val db = database.browseDao()
        // Example: 50 albums with 42 having a genre gives a "#" count of 8. The with-genre count
        // shares its cache entry with pagedAlbumsOrdered.
        val withoutGenre = countAlbums() - cached("albums:withGenre") { db.countAlbumsHavingGenre() }
        val letters = db.genreLetters()
        // "#" is added only when its count is positive. Its place in the index follows the
        // collator like any other letter.
        lettersOf(letters + listOf(LetterCount("#", withoutGenre)).filter { it.count > 0 })
    }

    /** Junta as letras pela chave normalizada, ordena pelo collator e calcula o início de cada uma. */
    fun lettersOf(firstChars: List<LetterCount>): List<LetterStart> {
        // Entries whose sortKey matches are summed, and the merged entry is labelled with the sort
        // key, not the original letter. Two letters that share a key with counts 2 and 3 become
        // one entry of 5.
        val merged = firstChars.groupBy { TextNormalizer.sortKey(it.letter) }
            .map { (letter, group) -> LetterCount(letter, group.sumOf { it.count }) }
        var start = 0
        return merged.sortedWith(compareBy(TextNormalizer.collator()) { it.letter }).map { letter ->
            LetterStart(letter.letter, start, letter.count).also { start += letter.count }
        }
    }

    /** Total e itens da mesma revisão: até 3 tentativas sem bloqueio, depois dentro de uma leitura. */
    fun <T> pageWithTotal(total: () -> Int, items: (total: Int) -> List<T>): Page<T> {
        // Up to three optimistic attempts: read total and items, then accept them only if the
        // revision did not move.
        repeat(3) {
            val before = revision
            val t = total()
            val list = items(t)
            // The page is stamped with the revision read before the total.
            if (revision == before) return Page(list, t, before)
        }
        // After three attempts that each saw a revision change, both reads run inside
        // mutationHub.write. The stamp is the revision read after the items.
        return mutationHub.write {
            val t = total()
            Page(items(t), t, revision)
        }
    }

    fun <T> page(items: () -> List<T>, total: () -> Int): Page<T> =
        pageWithTotal(total) { items() }

    fun applySyncBatch(
        tracks: List<TrackEntity>,
        playlists: List<PlaylistEntity> = emptyList(),
        ready: List<String> = emptyList(),
        unready: List<String> = emptyList(),
    ) {
        // Every change lands in one transaction. Empty lists skip their DAO call. markPlayable runs
        // after markUnplayable, so an id in both lists is marked ready last.
        database.runInTransaction {
            val sync = database.syncDao()
            if (tracks.isNotEmpty()) sync.upsertTracks(tracks)
            if (playlists.isNotEmpty()) sync.upsertPlaylists(playlists)
            if (unready.isNotEmpty()) sync.markUnplayable(unready)
            if (ready.isNotEmpty()) sync.markPlayable(ready)
        }
    }

    /**
     * Writes a server sync's staging rows in one transaction: staged tracks, staged playlists and
     * ready rows, after dropping the ready rows of [deleteReadyKeys].
     */
    fun writeStaging(
        remoteTrackStaging: List<RemoteTrackStagingEntity>,
        remotePlaylistStaging: List<RemotePlaylistStagingEntity> = emptyList(),
        remoteTrackReady: List<RemoteTrackReadyEntity> = emptyList(),
        deleteReadyKeys: List<String> = emptyList(),
    ) {
        database.runInTransaction {
            val sync = database.syncDao()
            // Deletion runs first, so a key that is both deleted and present in remoteTrackReady
            // ends with the new row.
            if (deleteReadyKeys.isNotEmpty()) sync.deleteReady(deleteReadyKeys)
            if (remoteTrackStaging.isNotEmpty()) sync.upsertStaging(remoteTrackStaging)
            if (remotePlaylistStaging.isNotEmpty()) sync.upsertPlaylistStaging(remotePlaylistStaging)
            if (remoteTrackReady.isNotEmpty()) sync.upsertReady(remoteTrackReady)
        }
    }

    /** Ready rows still waiting in remote_track_ready, over all servers. */
    fun prepareReadyCount(): Int =
        database.query(androidx.sqlite.db.SimpleSQLiteQuery("SELECT COUNT(*) FROM remote_track_ready")).use {
            // An empty cursor counts as 0, and use closes the cursor either way.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    companion object {
        /**
         * Read without a lock on the fast path; it is only written inside the synchronized block.
         */
        @Volatile private var instance: LibraryStore? = null
        @Volatile var initialized = false
        /**
         * Readable by anyone, but only set here: OPENING, then READY or FAILED.
         */
        @Volatile var state = OpenStatus(OpenState.NOT_STARTED, null, null)
            private set

        fun getOrOpen(context: Context): LibraryStore {
            // Once a store exists it is returned from any thread without locking.
            instance?.let { return it }
            // When no store exists yet, a main-thread call throws IllegalStateException unless
            // initialized is true.
            check(initialized || !isMainThread()) { "LibraryStore must be opened off the main thread" }
            // Locks on the companion, so concurrent first callers open the database only once. The
            // later ones find the instance set.
            return synchronized(this) {
                instance ?: run {
                    state = OpenStatus(OpenState.OPENING, null, null)
                    // The application context is kept so the store does not hold on to a
                    // shorter-lived context.
                    val safeContext = context.applicationContext
                    val store = try {
                        openAt(safeContext, safeContext.filesDir)
                    } catch (e: Throwable) {
                        // Any failure is recorded with a stable kind and the message or class
                        // name, then rethrown. instance stays null, so the next call tries again.
                        state = OpenStatus(OpenState.FAILED, errorKind(e), e.message ?: e.javaClass.simpleName)
                        Log.e("LibraryStore", "open failed", e)
                        throw e
                    }
                    // The instance is published before READY and before maintenance starts.
                    instance = store
                    state = OpenStatus(OpenState.READY, null, null)
                    // Maintenance starts once per successful open, on the store just created.
                    LibraryOpenMaintenance.instance.startAsync(store)
                    store
                }
            }
        }

        /** The name other callers use for [getOrOpen]. */
        fun getInstance(context: Context): LibraryStore = getOrOpen(context)

        fun openAt(
            context: Context, dir: File, enableTracing: Boolean = false, policy: Policy = Policy(),
            checker: (File) -> Check = Integrity::check,
            now: () -> Long = System::currentTimeMillis,
        ): LibraryStore {
            // The result of mkdirs is not checked; a missing directory surfaces later as a file or
            // SQLite error.
            dir.mkdirs()
            val db = File(dir, "npod.db")
            val currentVersionCode = versionCode(context)
            // Null when no info was recorded. The stamp and version code then fall back to 0 and
            // -1.
            val meta = Integrity.readInfo(db)
            // Marca a abertura em andamento antes de tocar no banco.
            Integrity.writeInfo(db, Info(true, meta?.stamp ?: 0L, meta?.versionCode ?: -1L))
            // The policy decides from whether the file exists, the recorded info, the current
            // version code and the current time.
            val shouldCheck = policy.shouldCheck(db.exists(), meta, currentVersionCode, now())
            var aside: File? = null
            var checked = false
            if (shouldCheck) {
                // CORRUPT moves the file aside before it is opened. IO_ERROR throws before the
                // marker is rewritten, so the in-progress marker stays set.
                when (checker(db)) {
                    Check.HEALTHY -> Unit
                    Check.CORRUPT -> aside = setAside(db, now, "integrity check failed")
                    Check.IO_ERROR -> throw LibraryOpenException("io", "The library file cannot be read (disk error)")
                }
                // Set even when the file was corrupt, so this open still advances the recorded
                // stamp.
                checked = true
            }
            // The corrupt and full exceptions are subclasses of SQLiteException, so their catches
            // must come before it. A failure of the retry inside the catch block escapes
            // unwrapped, because sibling catches do not apply to it.
            val database = try {
                openDatabase(context, db, enableTracing)
            } catch (e: SQLiteDatabaseCorruptException) {
                aside = setAside(db, now, "open found corruption")
                openDatabase(context, db, enableTracing).also { checked = true }
            } catch (e: SQLiteFullException) {
                throw LibraryOpenException("disk_full", "Not enough free space to open the library", e)
            } catch (e: SQLiteException) {
                throw LibraryOpenException("io", "The library cannot be opened: ${e.message}", e)
            }
            // The transaction runner and the backups are built on the database that actually
            // opened.
            val mutationHub = TransactionRunner(database)
            val backups = LibraryBackup(database, mutationHub, File(dir, "backup"))
            // A restore is attempted only after a set-aside; a failed restore is logged and the
            // open still succeeds.
            if (aside != null && !backups.restoreLatestBackup()) Log.e("LibraryStore", "no valid backup to restore")
            // Registered after the restore, so the restore's own changes do not schedule a backup.
            mutationHub.addListener { change -> if (change.userData) backups.scheduleBackup() }
            // Só uma abertura checada avança a data e a versão registradas.
            val info = when {
                // Only a checked open writes the current time and version code. Otherwise the
                // earlier values are kept, so the stamp stays the time of the last checked open.
                checked -> Info(false, now(), currentVersionCode)
                else -> Info(false, meta?.stamp ?: 0L, meta?.versionCode ?: -1L)
            }
            // Clears the in-progress marker only after the database has opened.
            Integrity.writeInfo(db, info)
            // recovered is true exactly when a file was set aside, and storeDir holds that
            // set-aside file.
            return LibraryStore(database, db, mutationHub, backups, aside != null, aside)
        }

        /**
         * Any failure to read package info yields 0.
         */
        private fun versionCode(context: Context): Long = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: Exception) {
            0L
        }

        private fun openDatabase(context: Context, db: File, enableTracing: Boolean): LibraryDatabase {
            val database = LibraryDatabase.create(context, db, enableTracing)
            try {
                database.openHelper.writableDatabase // força a abertura: falha surge DAQUI, não no próximo acesso
                return database
            } catch (t: Throwable) {
                // Errors while closing are ignored so the original throwable is the one rethrown.
                runCatching { database.close() }
                throw t
            }
        }

        /** Códigos estáveis para o estado de abertura, não a mensagem crua do SQLite. */
        private fun errorKind(t: Throwable) = when (t) {
            is LibraryOpenException -> t.kind
            is SQLiteDatabaseCorruptException -> "corrupt"
            is SQLiteException -> "io"
            else -> "other"
        }

        /**
         * Compares the calling thread with the main looper's thread.
         */
        private fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()

        /**
         * Only an IOException from moveAside is wrapped as "cannot_set_aside"; other exceptions
         * propagate as they are.
         */
        private fun setAside(db: File, now: () -> Long, reason: String): File {
            return try {
                // The current time from now is passed to moveAside along with the file.
                val aside = Integrity.moveAside(db, now())
                Log.e("LibraryStore", "$reason; moved aside to ${aside.name}")
                aside
            } catch (e: IOException) {
                throw LibraryOpenException("cannot_set_aside", "The damaged library could not be set aside safely: ${e.message}", e)
            }
        }
    }
}
