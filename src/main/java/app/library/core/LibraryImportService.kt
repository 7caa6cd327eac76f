package app.library.core

import org.json.JSONObject
import java.util.UUID

/**
 * Turns picked files into audiobooks. The files of one folder make one book (files picked without
 * a folder make one book under the picked tree, or one book each without a tree), its audio files
 * the chapters in name order and its first image, else the first audio file's embedded picture,
 * the cover. Book and chapter ids follow from the folder and the files, so importing the same
 * files again finds the book: unchanged it is skipped, otherwise it is upgraded in place and keeps
 * its progress.
 */
internal class LibraryImportService @JvmOverloads constructor(
    private val repository: AudiobookRepository,
    private val artwork: ArtworkStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Counts of books; [skipped] also counts files without a uri. */
    class ImportResult(val imported: Int, val skipped: Int, val failed: Int, val upgraded: Int)

    fun importFiles(files: List<ImportFileMapper?>, treeUri: String?): ImportResult {
        var imported = 0
        var skipped = files.count { it == null }
        var failed = 0
        var upgraded = 0
        val groups = files.filterNotNull().groupBy { it.folder?.let { f -> "${treeUri ?: ""}/$f" } ?: treeUri ?: it.uri }
        for ((key, group) in groups) {
            val audio = group.filter { it.mimeType?.startsWith("audio/") == true }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            if (audio.isEmpty()) { skipped++; continue }
            try {
                val bookId = "local:" + UUID.nameUUIDFromBytes(key.toByteArray())
                val existing = repository.find(bookId)
                val chapters = audio.mapIndexed { i, f ->
                    JSONObject()
                        .put("id", bookId + ":" + UUID.nameUUIDFromBytes((f.documentId ?: f.uri).toByteArray()))
                        .put("chapterNumber", i + 1).put("sourceOrder", i)
                        .put("title", f.name.substringBeforeLast('.'))
                        .put("sourceUrl", f.uri).put("durationMs", f.durationMs)
                        .put("localDocumentId", f.documentId)
                }
                if (existing != null && existing.optString("sourceTreeUri", "") == (treeUri ?: "") &&
                    repository.chapters(bookId).map { it.optString("sourceUrl") } == audio.map { it.uri }
                ) { skipped++; continue }
                val cover = group.firstOrNull { it.mimeType?.startsWith("image/") == true }?.let { artwork.fromImage(it.uri) }
                    ?: artwork.fromAudio(audio[0].uri)
                val folder = group[0].folder
                val book = JSONObject()
                    .put("id", bookId).put("source", "local").put("sourceId", key)
                    // The persisted read grant removal gives back: the tree's, or the single file's.
                    .put("sourceUri", treeUri ?: audio[0].uri).put("sourceTreeUri", treeUri)
                    .put("title", folder?.substringAfterLast('/') ?: audio[0].name.substringBeforeLast('.'))
                    .put("coverUrl", cover)
                    .put("unavailable", false)
                if (existing == null) book.put("addedAt", now())
                repository.saveBook(book, chapters)
                if (existing == null) imported++ else upgraded++
            } catch (e: Exception) {
                failed++
            }
        }
        return ImportResult(imported, skipped, failed, upgraded)
    }
}
