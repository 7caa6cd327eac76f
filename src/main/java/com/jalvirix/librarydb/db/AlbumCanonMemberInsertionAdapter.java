/*
 * Binds one album-to-canon membership row into an INSERT OR REPLACE on album_canon_member, with
 * album_key at position 1 and album_canon at position 2.
 */
package com.jalvirix.librarydb.db;

import androidx.room.EntityInsertAdapter;

import androidx.sqlite.SQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumCanonMemberInsertionAdapter extends EntityInsertAdapter {
  AlbumCanonMemberInsertionAdapter() {
  }

  // Untyped entry point that forwards to the typed binder.
  @Override
  public void bind(SQLiteStatement statement, Object entity) {
    bind(statement, (AlbumCanonMemberEntity) entity);
  }

  @Override
  protected String createQuery() {
    // OR REPLACE means a row that clashes on a unique key overwrites the stored row, so the insert
    // does not fail.
    return "INSERT OR REPLACE INTO `album_canon_member` (`album_key`,`album_canon`) VALUES (?,?)";
  }

  protected void bind(SQLiteStatement statement, AlbumCanonMemberEntity entity) {
    statement.bindText(1, entity.getAlbumKey());
    statement.bindText(2, entity.getAlbumCanon());
  }
}
