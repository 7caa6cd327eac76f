package com.jalvirix.librarydb.db;

import java.util.List;

/**
 * The configured sources: media servers (server), their last sync (sync_state) and the folder
 * libraries picked on the device (external_library).
 */
public abstract class SourceDao {
    public abstract ServerEntity server(String id);

    public abstract List<ServerEntity> servers();

    public abstract void upsertServer(ServerEntity server);

    public abstract void deleteServer(String id);

    public abstract SyncStateEntity syncState(String serverId);

    public abstract void upsertSyncState(SyncStateEntity state);

    public abstract void deleteSyncState(String serverId);

    public abstract List<ExternalLibraryEntity> externalLibraries();

    public abstract ExternalLibraryEntity externalLibrary(String id);

    public abstract void upsertExternalLibrary(ExternalLibraryEntity library);

    public abstract void deleteExternalLibrary(String id);
}
