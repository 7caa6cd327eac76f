package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the queries. The final batched methods call the matching protected query once
 * per batch returned by CollectionsKt.S and collect what each call returns.
 */
public abstract class UserDataStore {
    protected abstract void updateUserKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updateLyricsKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updatePlayEventKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updateTrackKey(java.lang.String oldKey, java.lang.String newKey);
    protected abstract void updateUsersKey(java.lang.String oldKey, java.lang.String newKey);

    public abstract void insertUser(TrackUserEntity user);
    public abstract void insertUsers(List users);
    public abstract void deleteUser(String userKey);
    public abstract List getAllTracks();
    public abstract void insertLyrics(LyricsEntity lyrics);
    public abstract void deleteLyrics(String userKey);
    public abstract int countUsers();
    public abstract List getAllUserKeys();
    public abstract TrackUserEntity getUser(String userKey);

    /** Batched lookup by user key, 900 keys per query. */
    public final List getUsersByKeys(List userKeys) {
        List result = new ArrayList();
        // Results are appended batch by batch in the order returned. Duplicates across batches are
        // kept.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(userKeys, 900))
            result.addAll(queryUsersByKeys(batch));
        return result;
    }

    protected abstract List queryUsersByKeys(List userKeys);
    public abstract long insertPlayEvent(PlayEventEntity playEvent);
    public abstract int countPlayEvents();
    public abstract LyricsEntity getLyrics(String userKey);

    /** Batched lookup by user key. */
    public final List getLyricsByKeys(List userKeys) {
        List result = new ArrayList();
        // Same batching as getUsersByKeys. Duplicates across batches are kept.
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(userKeys, 900))
            result.addAll(queryLyricsByKeys(batch));
        return result;
    }

    protected abstract List queryLyricsByKeys(List userKeys);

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
    public final List findByMatchKeys(List matchKeys) {
        List result = new ArrayList();
        for (java.util.List batch : (Iterable<java.util.List>) CollectionsKt.chunked(matchKeys, 900))
            result.addAll(queryByMatchKeys(batch));
        return result;
    }

    protected abstract List queryByMatchKeys(List matchKeys);

    /** Moves the references from [oldKey] to [newKey] without deleting the user row of [oldKey]. */
    public void mergeUserKey(java.lang.String oldKey, java.lang.String newKey) {
        // Unlike renameUserKey, this also calls updateUsersKey and updateUserKey and deletes
        // nothing, so the oldKey user row stays.
        updateUsersKey(oldKey, newKey);
        updateTrackKey(oldKey, newKey);
        updatePlayEventKey(oldKey, newKey);
        updateUserKey(oldKey, newKey);
    }

}
