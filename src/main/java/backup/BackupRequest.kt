package backup

import com.jalvirix.librarydb.db.ByteWriter
import java.io.File
import java.io.IOException

/**
 * The sink a secondary backup is written to: one file in [location], replaced each time. Without a
 * location nothing is written and the backup counts as not taken.
 */
class BackupRequest(val location: BackupLocation?) : ByteWriter {
    override fun write(bytes: ByteArray): Boolean {
        val dir = location?.dir ?: return false
        return try {
            dir.mkdirs()
            val target = File(dir, FILE_NAME)
            // Written beside the target and renamed, so the previous backup stays whole until then.
            val tmp = File(dir, "$FILE_NAME.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target)) {
                tmp.delete()
                false
            } else {
                true
            }
        } catch (e: IOException) {
            false
        }
    }

    private companion object {
        const val FILE_NAME = "library-backup.json.gz"
    }
}
