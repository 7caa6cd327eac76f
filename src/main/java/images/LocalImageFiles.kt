package images

import java.io.File
import java.io.IOException

/** Checks on the local image sources artwork may be read from. */
object LocalImageFiles {
    fun isContentUri(path: String): Boolean = path.startsWith("content://", ignoreCase = true)

    /**
     * Whether [path], with links and ".." resolved, lies inside one of [allowedDirs]; null entries
     * (storage that is not there) are skipped.
     */
    fun isAllowedPath(path: String, allowedDirs: List<File?>): Boolean {
        val target = try {
            File(path).canonicalFile
        } catch (e: IOException) {
            return false
        }
        return allowedDirs.filterNotNull().any { dir ->
            val root = try {
                dir.canonicalFile
            } catch (e: IOException) {
                return@any false
            }
            target.path.startsWith(root.path + File.separator)
        }
    }
}
