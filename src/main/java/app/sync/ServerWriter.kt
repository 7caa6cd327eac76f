package app.sync

import android.content.Context
import com.jalvirix.librarydb.db.LibraryDatabase2
import com.jalvirix.librarydb.db.ServerEntity
import com.jalvirix.librarydb.db.Transaction
import org.json.JSONObject

/**
 * Writes the server rows of a remote source. At most one server of a
 * provider keeps a config:
 *  - provider only: clear the config of every server of that provider.
 *  - id + config: write the config, creating the row if needed; every
 *    other server of that provider loses its config.
 */
class ServerWriter internal constructor(
    private val store: LibraryDatabase2,
    private val clock: () -> Long = TimeSource
) {
    companion object {
        fun create(context: Context): ServerWriter {
            return ServerWriter(LibraryDatabase2.getOrOpen(context))
        }
        
        private fun saveServerTx(
            provider: String, config: JSONObject?,
            serverId: String?, baseUrl: String?, configJson: String?,
            writer: ServerWriter,
            tx: Transaction
        ): Boolean {
            val dao = tx.database.sourceDao()
            var changed = false
            // clear the config of every other server of this provider
            for (existing in dao.servers()) {
                // With no config the spared id is null, so every server of the provider that has a
                // config is cleared.
                if (existing.provider == provider
                    && existing.id != (if (config != null) serverId else null)
                    && existing.configJson != null
                ) {
                    dao.upsertServer(existing.copy(configJson = null))
                    changed = true
                }
            }
            var configChanged = false
            if (config != null && serverId != null) {
                val row = dao.server(serverId)
                // Only a new row gets createdAt from the clock; an updated row keeps its old
                // createdAt.
                if (null == row) {
                    dao.upsertServer(ServerEntity(
                        id = serverId, provider = provider,
                        baseUrl = baseUrl, configJson = configJson,
                        createdAt = writer.clock()))
                    changed = true
                } else if (row.configJson != configJson
                    || row.provider != provider || row.baseUrl != baseUrl
                ) {
                    // "servers" is marked only when a row gains a config it lacked; an edit to an
                    // existing config only marks the transaction dirty.
                    if (row.configJson == null) {
                        changed = true
                    }
                    dao.upsertServer(row.copy(
                        provider = provider, baseUrl = baseUrl,
                        configJson = configJson))
                    configChanged = true
                }
            }
            if (changed) {
                tx.markChanged("servers")
            }
            if (changed || configChanged) {
                tx.markChanged()
            }
            return changed || configChanged
        }
    }




    // Save `config` to the server `provider` and `serverId`
    fun saveConfig(provider: String, serverId: String, config: JSONObject): Boolean {
        // The sanitized copy is what gets stored, so fields outside allowedKeys never reach the
        // row.
        val config = RemoteSyncPlugin.sanitizeConfig(config)
            ?: throw IllegalArgumentException("config has no valid public field")
        return saveServer(provider, serverId, config)
    }
    
    /** Clear the config of every server of [provider] */
    fun clearProviderConfig(provider: String): Boolean {
        return saveServer(provider, null, null)
    }

    private fun saveServer(provider: String, id: String?, config: JSONObject?): Boolean {
        // Normalized before the check, so a whitespace-only provider is rejected and " Plex" and
        // "plex" name the same provider.
        val provider = provider.trim().lowercase()
        if (provider.isEmpty()) {
            throw IllegalArgumentException("provider is required")
        }
        
        // optString gives "" for a missing key; that becomes a null baseUrl.
        val baseUrl = config?.optString("baseUrl")?.takeIf { it.isNotEmpty() }
        val configJson = config?.toString()
        // The clearing and the upsert run in one write transaction, so a reader never sees two
        // configs for one provider.
        var changed = store.mutationHub.write { tx ->
            saveServerTx(provider, config, id, baseUrl, configJson, this, tx)
        }
        
        return changed
    }

}
