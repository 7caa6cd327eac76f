package backup

import android.content.Context
import java.io.File

/** The folder the secondary backup is written to, apart from the database's own backups. */
class BackupLocation(val dir: File) {
    companion object {
        /** The app's folder on shared storage; null when that storage is not available. */
        fun resolve(context: Context): BackupLocation? = context.getExternalFilesDir("backup")?.let { BackupLocation(it) }
    }
}
