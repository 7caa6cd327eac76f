package com.jalvirix.librarydb.db;

import androidx.room.i_2;

import q3.d_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumCanonMemberInsertionAdapter extends i_2 {
  AlbumCanonMemberInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void a(d_2 statement, Object entity) {
    bind(statement, (AlbumCanonMemberEntity) entity);
  }

  @Override
  protected String b() {
    // With OR REPLACE, a unique-key conflict removes the old row and keeps the new one instead of
    // aborting the batch.
    return "INSERT OR REPLACE INTO `album_canon_member` (`album_key`,`album_canon`) VALUES (?,?)";
  }

  protected void bind(d_2 statement, AlbumCanonMemberEntity entity) {
    statement.M(1, entity.getAlbumKey());
    statement.M(2, entity.getAlbumCanon());
  }
}
