/*
 * Abstract contract with two queries that implementations supply: findTrack takes a track id with
 * a list of server ids, and queryItems takes a limit with a key list. The static Companion
 * instance holds no state.
 */
package com.jalvirix.librarydb.db;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class AutoDao {
  public static final com.jalvirix.librarydb.db.AutoDao.Companion Companion = new com.jalvirix.librarydb.db.AutoDao.Companion(null);

  public AutoDao() {
    super();
  }

  public abstract TrackEntity findTrack(final String trackId, final List serverIds);

  public abstract List queryItems(final int limit, final List keys);

  public static final class Companion {
    private Companion() {
      super();
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
