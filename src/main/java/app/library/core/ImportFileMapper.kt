package app.library.core

import org.json.JSONObject

/**
 * One file the user picked for import, as the web layer describes it: its content [uri], display
 * [name], MIME type, duration when known, document id and path relative to the picked folder.
 */
class ImportFileMapper(
    val uri: String,
    val name: String,
    val mimeType: String?,
    val durationMs: Long?,
    val documentId: String?,
    val relativePath: String?,
) {
    /** The folder the file lies in within the picked tree, or null at its top or without a path. */
    val folder: String? get() = relativePath?.trim('/')?.substringBeforeLast('/', "")?.takeIf { it.isNotEmpty() }

    companion object {
        /** Null when the object has no uri. */
        fun fromJson(json: JSONObject): ImportFileMapper? {
            fun text(key: String) = json.opt(key)?.takeIf(JsonValues::isScalar)?.let(JsonValues::asString)?.takeIf { it.isNotBlank() }
            val uri = text("uri") ?: return null
            return ImportFileMapper(
                uri,
                text("name") ?: uri.substringAfterLast('/'),
                text("mimeType"),
                JsonValues.toDouble(json.opt("durationMs"))?.toLong()?.takeIf { it > 0L },
                text("documentId"),
                text("relativePath"),
            )
        }
    }
}
