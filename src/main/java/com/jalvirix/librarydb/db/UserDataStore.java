package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the queries. The final batched methods call the matching protected query once
 * per batch returned by CollectionsKt.chunked and collect what each call returns.
 */
public abstract class UserDataStore {
    protected abstract void updateUserKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updateLyricsKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updatePlayEventKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updateTrackKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updatePlaylistItemsKey(java.lang.String oldKey, java.lang.String newKey);

    public abstract void insertUser(TrackUserEntity user);
    public abstract void insertUsers(List<TrackUserEntity> users);
    public abstract void deleteUser(String userKey);
    public abstract List<TrackUserEntity> getAllUsers();
    public abstract void insertLyrics(LyricsEntity lyrics);
    public abstract void deleteLyrics(String userKey);
    public abstract int countUsers();
    public abstract List<String> getAllUserKeys();
    public abstract TrackUserEntity getUser(String userKey);

    /** Batched lookup by user key, 900 keys per query. */
    public final List<TrackUserEntity> getUsersByKeys(List<String> userKeys) {
        List<TrackUserEntity> result = new ArrayList<>();
        // Results are appended batch by batch in the order returned. Duplicates across batches are
        // kept.
        for (List<String> batch : CollectionsKt.chunked(userKeys, 900))
            result.addAll(queryUsersByKeys(batch));
        return result;
    }

    protected abstract List<TrackUserEntity> queryUsersByKeys(List<String> userKeys);
    public abstract long insertPlayEvent(PlayEventEntity playEvent);
    public abstract int countPlayEvents();
    public abstract LyricsEntity getLyrics(String userKey);

    /** Batched lookup by user key. */
    public final List<LyricsEntity> getLyricsByKeys(List<String> userKeys) {
        List<LyricsEntity> result = new ArrayList<>();
        // Same batching as getUsersByKeys. Duplicates across batches are kept.
        for (List<String> batch : CollectionsKt.chunked(userKeys, 900))
            result.addAll(queryLyricsByKeys(batch));
        return result;
    }

    protected abstract List<LyricsEntity> queryLyricsByKeys(List<String> userKeys);

    /** Moves the references from [oldKey] to [newKey], then deletes the user row of [oldKey]. */
    public void renameUserKey(java.lang.String oldKey, java.lang.String newKey) {
        // All reference updates run before deleteUser, so if any of them throws, the oldKey user
        // row is not deleted.
        updateTrackKey(oldKey, newKey);
        updatePlayEventKey(oldKey, newKey);
        updateLyricsKey(oldKey, newKey);
        deleteUser(oldKey);
    }

    /** Rows whose match key is in [matchKeys], queried in chunks of 900 keys. */
    public final List<TrackUserEntity> findByMatchKeys(List<String> matchKeys) {
        List<TrackUserEntity> result = new ArrayList<>();
        for (List<String> batch : CollectionsKt.chunked(matchKeys, 900))
            result.addAll(queryByMatchKeys(batch));
        return result;
    }

    protected abstract List<TrackUserEntity> queryByMatchKeys(List<String> matchKeys);

    /** Moves the references from [oldKey] to [newKey] without deleting the user row of [oldKey]. */
    public void mergeUserKey(java.lang.String oldKey, java.lang.String newKey) {
        // Unlike renameUserKey, this also calls updatePlaylistItemsKey and updateUserKey and deletes
        // nothing, so an oldKey user row that cannot move (newKey already has one) stays.
        updatePlaylistItemsKey(oldKey, newKey);
        updateTrackKey(oldKey, newKey);
        updatePlayEventKey(oldKey, newKey);
        updateLyricsKey(oldKey, newKey);
        updateUserKey(oldKey, newKey);
    }

    /** Each track joined with the user row of its user key: (track id, rating, favorite, play count, last played, position). */
    public abstract List<TrackUserRow> trackUserRows();

    /** User rows whose user key no track uses. */
    public abstract List<TrackUserEntity> detachedUserRows();

    /**
     * Moves the user row of [oldKey] to [newKey], with its lyrics, play events and playlist items.
     * Tracks are left under their keys.
     */
    public void rekey(String oldKey, String newKey) {
        updateUserKey(oldKey, newKey);
        updateLyricsKey(oldKey, newKey);
        updatePlayEventKey(oldKey, newKey);
        updatePlaylistItemsKey(oldKey, newKey);
    }

    // Names that callers use for members above.
    public final TrackUserEntity findByKey(String userKey) {
        return getUser(userKey);
    }

    public final TrackUserEntity findByUserKey(String userKey) {
        return getUser(userKey);
    }

    public final List<TrackUserEntity> findByUserKeys(List<String> userKeys) {
        return getUsersByKeys(userKeys);
    }

    public final List<TrackUserEntity> byUserKeys(List<String> userKeys) {
        return getUsersByKeys(userKeys);
    }

    public final void upsert(TrackUserEntity user) {
        insertUser(user);
    }

    public final void upsertAll(List<TrackUserEntity> users) {
        insertUsers(users);
    }
}
