/*
 * Maps TrackEntity to and from rows of the track table through one ordered list of column names.
 * bind writes an entity's fields into statement parameters in that order. columns turns the names
 * into result indexes, and read rebuilds an entity from the current row with those indexes. A
 * reader calls columns once per statement and then read for each row it steps to. The name list,
 * the bind order and the TrackEntity constructor argument order all line up by position, so a
 * change to one must be made to all three.
 */
package com.jalvirix.librarydb.db;

import androidx.sqlite.SQLiteStatement;

import static androidx.room.util.SQLiteStatementUtil.getColumnIndexOrThrow;

/**
 * The track table's 83 columns, shared by the track adapters and the DAOs that read whole track
 * rows. Columns are found by name, so a table whose columns were appended by a migration in
 * another order still reads right.
 */
final class TrackRows {
  /**
   * Position is the contract. The name at index i is parameter i + 1 in bind, index c[i] in read,
   * and argument i of the TrackEntity constructor. Inserting a name in the middle shifts every
   * later one, so the insert SQL, bind and read must move with it.
   */
  static final String[] COLUMNS = {"id", "origin", "title", "artist", "album_artist", "album", "genre", "year", "track_no", "disc_no", "duration_ms", "added_at", "audio_path", "source_uri", "document_id", "source_name", "source_size", "source_mtime", "source_mime", "fingerprint", "external_library_id", "external_status", "server_id", "remote_id", "remote_album_id", "remote_artist_id", "remote_path", "provider_extra", "content_hash", "codec", "container", "sample_rate", "bit_depth", "bitrate", "channels", "lossless", "audio_mime", "cover_hash", "cover_url", "sort_title", "sort_artist", "sort_album_artist", "sort_album", "compilation", "composer", "rg_track_gain", "rg_track_peak", "rg_album_gain", "rg_album_peak", "user_key", "match_key", "album_canon", "album_key", "album_title_key", "artist_key", "genre_key", "composer_key", "title_sort", "artist_sort", "album_sort", "title_letter", "search_text", "playable", "title_search", "artist_album_search", "display_title", "display_artist", "display_album_artist", "display_album", "display_genre", "display_year", "display_track_no", "display_disc_no", "display_composer", "overrides_hash", "extra_json", "volume_id", "mediastore_id", "media_kind", "folder_path", "folder_key", "track_artist_key", "track_artist_sort"};

  /**
   * Only static members are used, so instances are never made.
   */
  private TrackRows() {
  }

  /** Binds the 83 columns in table order to parameters offset + 1 .. offset + 83. */
  static void bind(SQLiteStatement statement, TrackEntity entity, int offset) {
    // The offset shifts every parameter by the same amount. With offset 83 this id goes to
    // parameter 84 and the last column to 166, right after an entity bound at offset 0. Id, origin
    // and title have no null branch, so the code relies on the entity holding values for them.
    statement.bindText(1 + offset, entity.getId());
    statement.bindText(2 + offset, entity.getOrigin());
    statement.bindText(3 + offset, entity.getTitle());
    // Each nullable getter is read once into a local, and then either the SQL NULL or the typed
    // value is bound at the same position.
    final String _v4 = entity.getArtist();
    if (_v4 == null) statement.bindNull(4 + offset); else statement.bindText(4 + offset, _v4);
    final String _v5 = entity.getAlbumArtist();
    if (_v5 == null) statement.bindNull(5 + offset); else statement.bindText(5 + offset, _v5);
    final String _v6 = entity.getAlbum();
    if (_v6 == null) statement.bindNull(6 + offset); else statement.bindText(6 + offset, _v6);
    final String _v7 = entity.getGenre();
    if (_v7 == null) statement.bindNull(7 + offset); else statement.bindText(7 + offset, _v7);
    // Integer fields are widened to long for bindLong; read narrows them back with an int cast.
    final Integer _v8 = entity.getYear();
    if (_v8 == null) statement.bindNull(8 + offset); else statement.bindLong(8 + offset, _v8);
    final Integer _v9 = entity.getTrackNo();
    if (_v9 == null) statement.bindNull(9 + offset); else statement.bindLong(9 + offset, _v9);
    final Integer _v10 = entity.getDiscNo();
    if (_v10 == null) statement.bindNull(10 + offset); else statement.bindLong(10 + offset, _v10);
    final Long _v11 = entity.getDurationMs();
    if (_v11 == null) statement.bindNull(11 + offset); else statement.bindLong(11 + offset, _v11);
    // addedAt is a primitive long, so it is bound directly with no null case.
    statement.bindLong(12 + offset, entity.getAddedAt());
    final String _v13 = entity.getAudioPath();
    if (_v13 == null) statement.bindNull(13 + offset); else statement.bindText(13 + offset, _v13);
    final String _v14 = entity.getSourceUri();
    if (_v14 == null) statement.bindNull(14 + offset); else statement.bindText(14 + offset, _v14);
    final String _v15 = entity.getDocumentId();
    if (_v15 == null) statement.bindNull(15 + offset); else statement.bindText(15 + offset, _v15);
    final String _v16 = entity.getSourceName();
    if (_v16 == null) statement.bindNull(16 + offset); else statement.bindText(16 + offset, _v16);
    final Long _v17 = entity.getSourceSize();
    if (_v17 == null) statement.bindNull(17 + offset); else statement.bindLong(17 + offset, _v17);
    final Long _v18 = entity.getSourceMtime();
    if (_v18 == null) statement.bindNull(18 + offset); else statement.bindLong(18 + offset, _v18);
    final String _v19 = entity.getSourceMime();
    if (_v19 == null) statement.bindNull(19 + offset); else statement.bindText(19 + offset, _v19);
    final String _v20 = entity.getFingerprint();
    if (_v20 == null) statement.bindNull(20 + offset); else statement.bindText(20 + offset, _v20);
    final String _v21 = entity.getExternalLibraryId();
    if (_v21 == null) statement.bindNull(21 + offset); else statement.bindText(21 + offset, _v21);
    final String _v22 = entity.getExternalStatus();
    if (_v22 == null) statement.bindNull(22 + offset); else statement.bindText(22 + offset, _v22);
    final String _v23 = entity.getServerId();
    if (_v23 == null) statement.bindNull(23 + offset); else statement.bindText(23 + offset, _v23);
    final String _v24 = entity.getRemoteId();
    if (_v24 == null) statement.bindNull(24 + offset); else statement.bindText(24 + offset, _v24);
    final String _v25 = entity.getRemoteAlbumId();
    if (_v25 == null) statement.bindNull(25 + offset); else statement.bindText(25 + offset, _v25);
    final String _v26 = entity.getRemoteArtistId();
    if (_v26 == null) statement.bindNull(26 + offset); else statement.bindText(26 + offset, _v26);
    final String _v27 = entity.getRemotePath();
    if (_v27 == null) statement.bindNull(27 + offset); else statement.bindText(27 + offset, _v27);
    final String _v28 = entity.getProviderExtra();
    if (_v28 == null) statement.bindNull(28 + offset); else statement.bindText(28 + offset, _v28);
    final String _v29 = entity.getContentHash();
    if (_v29 == null) statement.bindNull(29 + offset); else statement.bindText(29 + offset, _v29);
    final String _v30 = entity.getCodec();
    if (_v30 == null) statement.bindNull(30 + offset); else statement.bindText(30 + offset, _v30);
    final String _v31 = entity.getContainer();
    if (_v31 == null) statement.bindNull(31 + offset); else statement.bindText(31 + offset, _v31);
    final Integer _v32 = entity.getSampleRate();
    if (_v32 == null) statement.bindNull(32 + offset); else statement.bindLong(32 + offset, _v32);
    final Integer _v33 = entity.getBitDepth();
    if (_v33 == null) statement.bindNull(33 + offset); else statement.bindLong(33 + offset, _v33);
    final Integer _v34 = entity.getBitrate();
    if (_v34 == null) statement.bindNull(34 + offset); else statement.bindLong(34 + offset, _v34);
    final Integer _v35 = entity.getChannels();
    if (_v35 == null) statement.bindNull(35 + offset); else statement.bindLong(35 + offset, _v35);
    // Lossless keeps three states: null becomes SQL NULL, true becomes 1 and false becomes 0.
    final Boolean _v36 = entity.getLossless();
    if (_v36 == null) statement.bindNull(36 + offset); else statement.bindLong(36 + offset, _v36 ? 1L : 0L);
    final String _v37 = entity.getAudioMime();
    if (_v37 == null) statement.bindNull(37 + offset); else statement.bindText(37 + offset, _v37);
    final String _v38 = entity.getCoverHash();
    if (_v38 == null) statement.bindNull(38 + offset); else statement.bindText(38 + offset, _v38);
    final String _v39 = entity.getCoverUrl();
    if (_v39 == null) statement.bindNull(39 + offset); else statement.bindText(39 + offset, _v39);
    final String _v40 = entity.getSortTitle();
    if (_v40 == null) statement.bindNull(40 + offset); else statement.bindText(40 + offset, _v40);
    final String _v41 = entity.getSortArtist();
    if (_v41 == null) statement.bindNull(41 + offset); else statement.bindText(41 + offset, _v41);
    final String _v42 = entity.getSortAlbumArtist();
    if (_v42 == null) statement.bindNull(42 + offset); else statement.bindText(42 + offset, _v42);
    final String _v43 = entity.getSortAlbum();
    if (_v43 == null) statement.bindNull(43 + offset); else statement.bindText(43 + offset, _v43);
    // Compilation is a primitive boolean, so the column always gets 1 or 0 and never NULL.
    statement.bindLong(44 + offset, entity.getCompilation() ? 1L : 0L);
    final String _v45 = entity.getComposer();
    if (_v45 == null) statement.bindNull(45 + offset); else statement.bindText(45 + offset, _v45);
    // The four replay-gain values are Doubles, bound as reals, with null kept as SQL NULL.
    final Double _v46 = entity.getRgTrackGain();
    if (_v46 == null) statement.bindNull(46 + offset); else statement.bindDouble(46 + offset, _v46);
    final Double _v47 = entity.getRgTrackPeak();
    if (_v47 == null) statement.bindNull(47 + offset); else statement.bindDouble(47 + offset, _v47);
    final Double _v48 = entity.getRgAlbumGain();
    if (_v48 == null) statement.bindNull(48 + offset); else statement.bindDouble(48 + offset, _v48);
    final Double _v49 = entity.getRgAlbumPeak();
    if (_v49 == null) statement.bindNull(49 + offset); else statement.bindDouble(49 + offset, _v49);
    // The user key has no null branch, but the match key after it does. Album canon, album key and
    // album title key that follow are also bound without a null check.
    statement.bindText(50 + offset, entity.getUserKey());
    final String _v51 = entity.getMatchKey();
    if (_v51 == null) statement.bindNull(51 + offset); else statement.bindText(51 + offset, _v51);
    statement.bindText(52 + offset, entity.getAlbumCanon());
    statement.bindText(53 + offset, entity.getAlbumKey());
    statement.bindText(54 + offset, entity.getAlbumTitleKey());
    final String _v55 = entity.getArtistKey();
    if (_v55 == null) statement.bindNull(55 + offset); else statement.bindText(55 + offset, _v55);
    final String _v56 = entity.getGenreKey();
    if (_v56 == null) statement.bindNull(56 + offset); else statement.bindText(56 + offset, _v56);
    final String _v57 = entity.getComposerKey();
    if (_v57 == null) statement.bindNull(57 + offset); else statement.bindText(57 + offset, _v57);
    // Title sort through display title are bound without null branches, and read later fetches
    // them with no isNull test.
    statement.bindText(58 + offset, entity.getTitleSort());
    statement.bindText(59 + offset, entity.getArtistSort());
    statement.bindText(60 + offset, entity.getAlbumSort());
    statement.bindText(61 + offset, entity.getTitleLetter());
    statement.bindText(62 + offset, entity.getSearchText());
    // Playable is a primitive boolean, stored as 1 or 0.
    statement.bindLong(63 + offset, entity.getPlayable() ? 1L : 0L);
    statement.bindText(64 + offset, entity.getTitleSearch());
    statement.bindText(65 + offset, entity.getArtistAlbumSearch());
    statement.bindText(66 + offset, entity.getDisplayTitle());
    final String _v67 = entity.getDisplayArtist();
    if (_v67 == null) statement.bindNull(67 + offset); else statement.bindText(67 + offset, _v67);
    final String _v68 = entity.getDisplayAlbumArtist();
    if (_v68 == null) statement.bindNull(68 + offset); else statement.bindText(68 + offset, _v68);
    final String _v69 = entity.getDisplayAlbum();
    if (_v69 == null) statement.bindNull(69 + offset); else statement.bindText(69 + offset, _v69);
    final String _v70 = entity.getDisplayGenre();
    if (_v70 == null) statement.bindNull(70 + offset); else statement.bindText(70 + offset, _v70);
    final Integer _v71 = entity.getDisplayYear();
    if (_v71 == null) statement.bindNull(71 + offset); else statement.bindLong(71 + offset, _v71);
    final Integer _v72 = entity.getDisplayTrackNo();
    if (_v72 == null) statement.bindNull(72 + offset); else statement.bindLong(72 + offset, _v72);
    final Integer _v73 = entity.getDisplayDiscNo();
    if (_v73 == null) statement.bindNull(73 + offset); else statement.bindLong(73 + offset, _v73);
    final String _v74 = entity.getDisplayComposer();
    if (_v74 == null) statement.bindNull(74 + offset); else statement.bindText(74 + offset, _v74);
    final String _v75 = entity.getOverridesHash();
    if (_v75 == null) statement.bindNull(75 + offset); else statement.bindText(75 + offset, _v75);
    final String _v76 = entity.getExtraJson();
    if (_v76 == null) statement.bindNull(76 + offset); else statement.bindText(76 + offset, _v76);
    final String _v77 = entity.getVolumeId();
    if (_v77 == null) statement.bindNull(77 + offset); else statement.bindText(77 + offset, _v77);
    // The media store id is a Long and is bound as an integer, or as NULL when absent.
    final Long _v78 = entity.getMediastoreId();
    if (_v78 == null) statement.bindNull(78 + offset); else statement.bindLong(78 + offset, _v78);
    final String _v79 = entity.getMediaKind();
    if (_v79 == null) statement.bindNull(79 + offset); else statement.bindText(79 + offset, _v79);
    final String _v80 = entity.getFolderPath();
    if (_v80 == null) statement.bindNull(80 + offset); else statement.bindText(80 + offset, _v80);
    final String _v81 = entity.getFolderKey();
    if (_v81 == null) statement.bindNull(81 + offset); else statement.bindText(81 + offset, _v81);
    final String _v82 = entity.getTrackArtistKey();
    if (_v82 == null) statement.bindNull(82 + offset); else statement.bindText(82 + offset, _v82);
    // The last column lands on parameter 83 + offset, so the next entity sharing the statement
    // would start at offset + 83.
    final String _v83 = entity.getTrackArtistSort();
    if (_v83 == null) statement.bindNull(83 + offset); else statement.bindText(83 + offset, _v83);
  }

  /** Column index of each of COLUMNS in the statement's result. */
  static int[] columns(SQLiteStatement statement) {
    // One slot for each name, so c.length always equals COLUMNS.length.
    final int[] c = new int[COLUMNS.length];
    for (int i = 0; i < c.length; i++) {
      // Looks each name up in the result. If the query did not select a column, this fails rather
      // than leaving a bad index. For example, a result that puts id fifth gives c[0] = 4.
      c[i] = getColumnIndexOrThrow(statement, COLUMNS[i]);
    }
    // The array depends only on the statement's result layout, so it can be reused for every row
    // of that statement.
    return c;
  }

  /**
   * Builds one entity from the row the statement is positioned on. c must come from columns on a
   * statement with the same result layout.
   */
  static TrackEntity read(SQLiteStatement s, int[] c) {
    // Columns bound without a null branch are read with no isNull test. Nullable ones return null
    // when the column is NULL. Integer fields narrow getLong with an int cast, which keeps only
    // the low 32 bits, so a stored 4294967297 reads as 1. Booleans treat any nonzero value as
    // true, so a stored 2 reads as true.
    return new TrackEntity(
        s.getText(c[0]),
        s.getText(c[1]),
        s.getText(c[2]),
        s.isNull(c[3]) ? null : s.getText(c[3]),
        s.isNull(c[4]) ? null : s.getText(c[4]),
        s.isNull(c[5]) ? null : s.getText(c[5]),
        s.isNull(c[6]) ? null : s.getText(c[6]),
        s.isNull(c[7]) ? null : Integer.valueOf((int) s.getLong(c[7])),
        s.isNull(c[8]) ? null : Integer.valueOf((int) s.getLong(c[8])),
        s.isNull(c[9]) ? null : Integer.valueOf((int) s.getLong(c[9])),
        s.isNull(c[10]) ? null : Long.valueOf(s.getLong(c[10])),
        s.getLong(c[11]),
        s.isNull(c[12]) ? null : s.getText(c[12]),
        s.isNull(c[13]) ? null : s.getText(c[13]),
        s.isNull(c[14]) ? null : s.getText(c[14]),
        s.isNull(c[15]) ? null : s.getText(c[15]),
        s.isNull(c[16]) ? null : Long.valueOf(s.getLong(c[16])),
        s.isNull(c[17]) ? null : Long.valueOf(s.getLong(c[17])),
        s.isNull(c[18]) ? null : s.getText(c[18]),
        s.isNull(c[19]) ? null : s.getText(c[19]),
        s.isNull(c[20]) ? null : s.getText(c[20]),
        s.isNull(c[21]) ? null : s.getText(c[21]),
        s.isNull(c[22]) ? null : s.getText(c[22]),
        s.isNull(c[23]) ? null : s.getText(c[23]),
        s.isNull(c[24]) ? null : s.getText(c[24]),
        s.isNull(c[25]) ? null : s.getText(c[25]),
        s.isNull(c[26]) ? null : s.getText(c[26]),
        s.isNull(c[27]) ? null : s.getText(c[27]),
        s.isNull(c[28]) ? null : s.getText(c[28]),
        s.isNull(c[29]) ? null : s.getText(c[29]),
        s.isNull(c[30]) ? null : s.getText(c[30]),
        s.isNull(c[31]) ? null : Integer.valueOf((int) s.getLong(c[31])),
        s.isNull(c[32]) ? null : Integer.valueOf((int) s.getLong(c[32])),
        s.isNull(c[33]) ? null : Integer.valueOf((int) s.getLong(c[33])),
        s.isNull(c[34]) ? null : Integer.valueOf((int) s.getLong(c[34])),
        s.isNull(c[35]) ? null : Boolean.valueOf(s.getLong(c[35]) != 0L),
        s.isNull(c[36]) ? null : s.getText(c[36]),
        s.isNull(c[37]) ? null : s.getText(c[37]),
        s.isNull(c[38]) ? null : s.getText(c[38]),
        s.isNull(c[39]) ? null : s.getText(c[39]),
        s.isNull(c[40]) ? null : s.getText(c[40]),
        s.isNull(c[41]) ? null : s.getText(c[41]),
        s.isNull(c[42]) ? null : s.getText(c[42]),
        s.getLong(c[43]) != 0L,
        s.isNull(c[44]) ? null : s.getText(c[44]),
        s.isNull(c[45]) ? null : Double.valueOf(s.getDouble(c[45])),
        s.isNull(c[46]) ? null : Double.valueOf(s.getDouble(c[46])),
        s.isNull(c[47]) ? null : Double.valueOf(s.getDouble(c[47])),
        s.isNull(c[48]) ? null : Double.valueOf(s.getDouble(c[48])),
        s.getText(c[49]),
        s.isNull(c[50]) ? null : s.getText(c[50]),
        s.getText(c[51]),
        s.getText(c[52]),
        s.getText(c[53]),
        s.isNull(c[54]) ? null : s.getText(c[54]),
        s.isNull(c[55]) ? null : s.getText(c[55]),
        s.isNull(c[56]) ? null : s.getText(c[56]),
        s.getText(c[57]),
        s.getText(c[58]),
        s.getText(c[59]),
        s.getText(c[60]),
        s.getText(c[61]),
        s.getLong(c[62]) != 0L,
        s.getText(c[63]),
        s.getText(c[64]),
        s.getText(c[65]),
        s.isNull(c[66]) ? null : s.getText(c[66]),
        s.isNull(c[67]) ? null : s.getText(c[67]),
        s.isNull(c[68]) ? null : s.getText(c[68]),
        s.isNull(c[69]) ? null : s.getText(c[69]),
        s.isNull(c[70]) ? null : Integer.valueOf((int) s.getLong(c[70])),
        s.isNull(c[71]) ? null : Integer.valueOf((int) s.getLong(c[71])),
        s.isNull(c[72]) ? null : Integer.valueOf((int) s.getLong(c[72])),
        s.isNull(c[73]) ? null : s.getText(c[73]),
        s.isNull(c[74]) ? null : s.getText(c[74]),
        s.isNull(c[75]) ? null : s.getText(c[75]),
        s.isNull(c[76]) ? null : s.getText(c[76]),
        s.isNull(c[77]) ? null : Long.valueOf(s.getLong(c[77])),
        s.isNull(c[78]) ? null : s.getText(c[78]),
        s.isNull(c[79]) ? null : s.getText(c[79]),
        s.isNull(c[80]) ? null : s.getText(c[80]),
        s.isNull(c[81]) ? null : s.getText(c[81]),
        s.isNull(c[82]) ? null : s.getText(c[82]));
  }
}
