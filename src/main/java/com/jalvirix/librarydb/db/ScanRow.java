/*
 * Value holder for one row, with nine final fields set once in the constructor and read through
 * getters. equals, hashCode and toString all cover the same nine fields, so two rows built from
 * equal values compare equal and hash alike.
 */
package com.jalvirix.librarydb.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ScanRow {
  private final String id;

  private final String userKey;

  private final Long mediaStoreId;

  private final Long size;

  private final Long mtime;

  private final String libraryId;

  private final String status;

  private final String documentId;

  private final String volumeId;

  /**
   * Only id and userKey are declared non-null; hashCode calls their hashCode directly, so both
   * must be set.
   */
  public ScanRow(@NotNull()
  final String id, @NotNull()
  final String userKey, @Nullable()
  final Long mediaStoreId, @Nullable()
  final Long size, @Nullable()
  final Long mtime, @Nullable()
  final String libraryId, @Nullable()
  final String status, @Nullable()
  final String documentId, @Nullable()
  final String volumeId) {
    super();
    this.id = id;
    this.userKey = userKey;
    this.mediaStoreId = mediaStoreId;
    this.size = size;
    this.mtime = mtime;
    this.libraryId = libraryId;
    this.status = status;
    this.documentId = documentId;
    this.volumeId = volumeId;
  }

  /**
   * volumeId has no getter, yet equals, hashCode and toString still include it.
   */
  @NotNull()
  public final String getId() {
    return id;
  }

  @NotNull()
  public final String getUserKey() {
    return userKey;
  }

  @Nullable()
  public final Long getMediaStoreId() {
    return mediaStoreId;
  }

  @Nullable()
  public final Long getSize() {
    return size;
  }

  @Nullable()
  public final Long getMtime() {
    return mtime;
  }

  @Nullable()
  public final String getStatus() {
    return status;
  }

  @Nullable()
  public final String getLibraryId() {
    return libraryId;
  }

  @Nullable()
  public final String getDocumentId() {
    return documentId;
  }

  @java.lang.Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ScanRow)) {
      return false;
    }
    ScanRow row = (ScanRow) other;
    // Intrinsics.areEqual treats two nulls as equal, so rows that both lack mediaStoreId, status
    // and so on can still match. Any single differing field makes the rows unequal.
    return Intrinsics.areEqual(id, row.id)
        && Intrinsics.areEqual(userKey, row.userKey)
        && Intrinsics.areEqual(mediaStoreId, row.mediaStoreId)
        && Intrinsics.areEqual(size, row.size)
        && Intrinsics.areEqual(mtime, row.mtime)
        && Intrinsics.areEqual(libraryId, row.libraryId)
        && Intrinsics.areEqual(status, row.status)
        && Intrinsics.areEqual(documentId, row.documentId)
        && Intrinsics.areEqual(volumeId, row.volumeId);
  }

  @java.lang.Override
  public int hashCode() {
    // Folds the fields in declaration order with multiplier 31, and a null field adds 0. With all
    // seven nullable fields null, the result is (id.hashCode() * 31 + userKey.hashCode()) * 31^7
    // in overflowing int arithmetic.
    int result = id.hashCode();
    result = result * 31 + userKey.hashCode();
    result = result * 31 + (mediaStoreId == null ? 0 : mediaStoreId.hashCode());
    result = result * 31 + (size == null ? 0 : size.hashCode());
    result = result * 31 + (mtime == null ? 0 : mtime.hashCode());
    result = result * 31 + (libraryId == null ? 0 : libraryId.hashCode());
    result = result * 31 + (status == null ? 0 : status.hashCode());
    result = result * 31 + (documentId == null ? 0 : documentId.hashCode());
    result = result * 31 + (volumeId == null ? 0 : volumeId.hashCode());
    return result;
  }

  @NotNull()
  @java.lang.Override
  public String toString() {
    // Prints every field in declaration order, and a null field prints as "null".
    return "ScanRow(id=" + id + ", userKey=" + userKey + ", mediaStoreId=" + mediaStoreId + ", size=" + size
        + ", mtime=" + mtime + ", libraryId=" + libraryId + ", status=" + status + ", documentId=" + documentId
        + ", volumeId=" + volumeId + ")";
  }
}
