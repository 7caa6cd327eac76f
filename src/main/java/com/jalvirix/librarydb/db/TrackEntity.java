package com.jalvirix.librarydb.db;

/**
 * One row of the track table, with one field per column in column order.
 */
public final class TrackEntity {
    private final String id;
    private final String origin;
    private final String title;
    private final String artist;
    private final String albumArtist;
    private final String album;
    private final String genre;
    private final Integer year;
    private final Integer trackNo;
    private final Integer discNo;
    private final Long durationMs;
    private final long addedAt;
    private final String audioPath;
    private final String sourceUri;
    private final String documentId;
    private final String sourceName;
    private final Long sourceSize;
    private final Long sourceMtime;
    private final String sourceMime;
    private final String fingerprint;
    private final String externalLibraryId;
    private final String externalStatus;
    private final String serverId;
    private final String remoteId;
    private final String remoteAlbumId;
    private final String remoteArtistId;
    private final String remotePath;
    private final String providerExtra;
    private final String contentHash;
    private final String codec;
    private final String container;
    private final Integer sampleRate;
    private final Integer bitDepth;
    private final Integer bitrate;
    private final Integer channels;
    private final Boolean lossless;
    private final String audioMime;
    private final String coverHash;
    private final String coverUrl;
    private final String sortTitle;
    private final String sortArtist;
    private final String sortAlbumArtist;
    private final String sortAlbum;
    private final boolean compilation;
    private final String composer;
    private final Double rgTrackGain;
    private final Double rgTrackPeak;
    private final Double rgAlbumGain;
    private final Double rgAlbumPeak;
    private final String userKey;
    private final String matchKey;
    private final String albumCanon;
    private final String albumKey;
    private final String albumTitleKey;
    private final String artistKey;
    private final String genreKey;
    private final String composerKey;
    private final String titleSort;
    private final String artistSort;
    private final String albumSort;
    private final String titleLetter;
    private final String searchText;
    private final boolean playable;
    private final String titleSearch;
    private final String artistAlbumSearch;
    private final String displayTitle;
    private final String displayArtist;
    private final String displayAlbumArtist;
    private final String displayAlbum;
    private final String displayGenre;
    private final Integer displayYear;
    private final Integer displayTrackNo;
    private final Integer displayDiscNo;
    private final String displayComposer;
    private final String overridesHash;
    private final String extraJson;
    private final String volumeId;
    private final Long mediastoreId;
    private final String mediaKind;
    private final String folderPath;
    private final String folderKey;
    private final String trackArtistKey;
    private final String trackArtistSort;

    public TrackEntity(String id, String origin, String title, String artist, String albumArtist, String album, String genre, Integer year, Integer trackNo, Integer discNo, Long durationMs, long addedAt, String audioPath, String sourceUri, String documentId, String sourceName, Long sourceSize, Long sourceMtime, String sourceMime, String fingerprint, String externalLibraryId, String externalStatus, String serverId, String remoteId, String remoteAlbumId, String remoteArtistId, String remotePath, String providerExtra, String contentHash, String codec, String container, Integer sampleRate, Integer bitDepth, Integer bitrate, Integer channels, Boolean lossless, String audioMime, String coverHash, String coverUrl, String sortTitle, String sortArtist, String sortAlbumArtist, String sortAlbum, boolean compilation, String composer, Double rgTrackGain, Double rgTrackPeak, Double rgAlbumGain, Double rgAlbumPeak, String userKey, String matchKey, String albumCanon, String albumKey, String albumTitleKey, String artistKey, String genreKey, String composerKey, String titleSort, String artistSort, String albumSort, String titleLetter, String searchText, boolean playable, String titleSearch, String artistAlbumSearch, String displayTitle, String displayArtist, String displayAlbumArtist, String displayAlbum, String displayGenre, Integer displayYear, Integer displayTrackNo, Integer displayDiscNo, String displayComposer, String overridesHash, String extraJson, String volumeId, Long mediastoreId, String mediaKind, String folderPath, String folderKey, String trackArtistKey, String trackArtistSort) {
        this.id = id;
        this.origin = origin;
        this.title = title;
        this.artist = artist;
        this.albumArtist = albumArtist;
        this.album = album;
        this.genre = genre;
        this.year = year;
        this.trackNo = trackNo;
        this.discNo = discNo;
        this.durationMs = durationMs;
        this.addedAt = addedAt;
        this.audioPath = audioPath;
        this.sourceUri = sourceUri;
        this.documentId = documentId;
        this.sourceName = sourceName;
        this.sourceSize = sourceSize;
        this.sourceMtime = sourceMtime;
        this.sourceMime = sourceMime;
        this.fingerprint = fingerprint;
        this.externalLibraryId = externalLibraryId;
        this.externalStatus = externalStatus;
        this.serverId = serverId;
        this.remoteId = remoteId;
        this.remoteAlbumId = remoteAlbumId;
        this.remoteArtistId = remoteArtistId;
        this.remotePath = remotePath;
        this.providerExtra = providerExtra;
        this.contentHash = contentHash;
        this.codec = codec;
        this.container = container;
        this.sampleRate = sampleRate;
        this.bitDepth = bitDepth;
        this.bitrate = bitrate;
        this.channels = channels;
        this.lossless = lossless;
        this.audioMime = audioMime;
        this.coverHash = coverHash;
        this.coverUrl = coverUrl;
        this.sortTitle = sortTitle;
        this.sortArtist = sortArtist;
        this.sortAlbumArtist = sortAlbumArtist;
        this.sortAlbum = sortAlbum;
        this.compilation = compilation;
        this.composer = composer;
        this.rgTrackGain = rgTrackGain;
        this.rgTrackPeak = rgTrackPeak;
        this.rgAlbumGain = rgAlbumGain;
        this.rgAlbumPeak = rgAlbumPeak;
        this.userKey = userKey;
        this.matchKey = matchKey;
        this.albumCanon = albumCanon;
        this.albumKey = albumKey;
        this.albumTitleKey = albumTitleKey;
        this.artistKey = artistKey;
        this.genreKey = genreKey;
        this.composerKey = composerKey;
        this.titleSort = titleSort;
        this.artistSort = artistSort;
        this.albumSort = albumSort;
        this.titleLetter = titleLetter;
        this.searchText = searchText;
        this.playable = playable;
        this.titleSearch = titleSearch;
        this.artistAlbumSearch = artistAlbumSearch;
        this.displayTitle = displayTitle;
        this.displayArtist = displayArtist;
        this.displayAlbumArtist = displayAlbumArtist;
        this.displayAlbum = displayAlbum;
        this.displayGenre = displayGenre;
        this.displayYear = displayYear;
        this.displayTrackNo = displayTrackNo;
        this.displayDiscNo = displayDiscNo;
        this.displayComposer = displayComposer;
        this.overridesHash = overridesHash;
        this.extraJson = extraJson;
        this.volumeId = volumeId;
        this.mediastoreId = mediastoreId;
        this.mediaKind = mediaKind;
        this.folderPath = folderPath;
        this.folderKey = folderKey;
        this.trackArtistKey = trackArtistKey;
        this.trackArtistSort = trackArtistSort;
    }

    public final String getId() {
        return this.id;
    }

    public final String getOrigin() {
        return this.origin;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getAlbumArtist() {
        return this.albumArtist;
    }

    public final String getAlbum() {
        return this.album;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final Integer getYear() {
        return this.year;
    }

    public final Integer getTrackNo() {
        return this.trackNo;
    }

    public final Integer getDiscNo() {
        return this.discNo;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    public final long getAddedAt() {
        return this.addedAt;
    }

    public final String getAudioPath() {
        return this.audioPath;
    }

    public final String getSourceUri() {
        return this.sourceUri;
    }

    public final String getDocumentId() {
        return this.documentId;
    }

    public final String getSourceName() {
        return this.sourceName;
    }

    public final Long getSourceSize() {
        return this.sourceSize;
    }

    public final Long getSourceMtime() {
        return this.sourceMtime;
    }

    public final String getSourceMime() {
        return this.sourceMime;
    }

    public final String getFingerprint() {
        return this.fingerprint;
    }

    public final String getExternalLibraryId() {
        return this.externalLibraryId;
    }

    public final String getExternalStatus() {
        return this.externalStatus;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final String getRemoteId() {
        return this.remoteId;
    }

    public final String getRemoteAlbumId() {
        return this.remoteAlbumId;
    }

    public final String getRemoteArtistId() {
        return this.remoteArtistId;
    }

    public final String getRemotePath() {
        return this.remotePath;
    }

    public final String getProviderExtra() {
        return this.providerExtra;
    }

    public final String getContentHash() {
        return this.contentHash;
    }

    public final String getCodec() {
        return this.codec;
    }

    public final String getContainer() {
        return this.container;
    }

    public final Integer getSampleRate() {
        return this.sampleRate;
    }

    public final Integer getBitDepth() {
        return this.bitDepth;
    }

    public final Integer getBitrate() {
        return this.bitrate;
    }

    public final Integer getChannels() {
        return this.channels;
    }

    public final Boolean getLossless() {
        return this.lossless;
    }

    public final String getAudioMime() {
        return this.audioMime;
    }

    public final String getCoverHash() {
        return this.coverHash;
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final String getSortTitle() {
        return this.sortTitle;
    }

    public final String getSortArtist() {
        return this.sortArtist;
    }

    public final String getSortAlbumArtist() {
        return this.sortAlbumArtist;
    }

    public final String getSortAlbum() {
        return this.sortAlbum;
    }

    public final boolean getCompilation() {
        return this.compilation;
    }

    public final String getComposer() {
        return this.composer;
    }

    public final Double getRgTrackGain() {
        return this.rgTrackGain;
    }

    public final Double getRgTrackPeak() {
        return this.rgTrackPeak;
    }

    public final Double getRgAlbumGain() {
        return this.rgAlbumGain;
    }

    public final Double getRgAlbumPeak() {
        return this.rgAlbumPeak;
    }

    public final String getUserKey() {
        return this.userKey;
    }

    public final String getMatchKey() {
        return this.matchKey;
    }

    public final String getAlbumCanon() {
        return this.albumCanon;
    }

    public final String getAlbumKey() {
        return this.albumKey;
    }

    public final String getAlbumTitleKey() {
        return this.albumTitleKey;
    }

    public final String getArtistKey() {
        return this.artistKey;
    }

    public final String getGenreKey() {
        return this.genreKey;
    }

    public final String getComposerKey() {
        return this.composerKey;
    }

    public final String getTitleSort() {
        return this.titleSort;
    }

    public final String getArtistSort() {
        return this.artistSort;
    }

    public final String getAlbumSort() {
        return this.albumSort;
    }

    public final String getTitleLetter() {
        return this.titleLetter;
    }

    public final String getSearchText() {
        return this.searchText;
    }

    public final boolean getPlayable() {
        return this.playable;
    }

    public final String getTitleSearch() {
        return this.titleSearch;
    }

    public final String getArtistAlbumSearch() {
        return this.artistAlbumSearch;
    }

    public final String getDisplayTitle() {
        return this.displayTitle;
    }

    public final String getDisplayArtist() {
        return this.displayArtist;
    }

    public final String getDisplayAlbumArtist() {
        return this.displayAlbumArtist;
    }

    public final String getDisplayAlbum() {
        return this.displayAlbum;
    }

    public final String getDisplayGenre() {
        return this.displayGenre;
    }

    public final Integer getDisplayYear() {
        return this.displayYear;
    }

    public final Integer getDisplayTrackNo() {
        return this.displayTrackNo;
    }

    public final Integer getDisplayDiscNo() {
        return this.displayDiscNo;
    }

    public final String getDisplayComposer() {
        return this.displayComposer;
    }

    public final String getOverridesHash() {
        return this.overridesHash;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    public final String getVolumeId() {
        return this.volumeId;
    }

    public final Long getMediastoreId() {
        return this.mediastoreId;
    }

    public final String getMediaKind() {
        return this.mediaKind;
    }

    public final String getFolderPath() {
        return this.folderPath;
    }

    public final String getFolderKey() {
        return this.folderKey;
    }

    public final String getTrackArtistKey() {
        return this.trackArtistKey;
    }

    public final String getTrackArtistSort() {
        return this.trackArtistSort;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TrackEntity)) {
            return false;
        }
        TrackEntity other = (TrackEntity) object;
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.origin, other.origin)
            && java.util.Objects.equals(this.title, other.title)
            && java.util.Objects.equals(this.artist, other.artist)
            && java.util.Objects.equals(this.albumArtist, other.albumArtist)
            && java.util.Objects.equals(this.album, other.album)
            && java.util.Objects.equals(this.genre, other.genre)
            && java.util.Objects.equals(this.year, other.year)
            && java.util.Objects.equals(this.trackNo, other.trackNo)
            && java.util.Objects.equals(this.discNo, other.discNo)
            && java.util.Objects.equals(this.durationMs, other.durationMs)
            && this.addedAt == other.addedAt
            && java.util.Objects.equals(this.audioPath, other.audioPath)
            && java.util.Objects.equals(this.sourceUri, other.sourceUri)
            && java.util.Objects.equals(this.documentId, other.documentId)
            && java.util.Objects.equals(this.sourceName, other.sourceName)
            && java.util.Objects.equals(this.sourceSize, other.sourceSize)
            && java.util.Objects.equals(this.sourceMtime, other.sourceMtime)
            && java.util.Objects.equals(this.sourceMime, other.sourceMime)
            && java.util.Objects.equals(this.fingerprint, other.fingerprint)
            && java.util.Objects.equals(this.externalLibraryId, other.externalLibraryId)
            && java.util.Objects.equals(this.externalStatus, other.externalStatus)
            && java.util.Objects.equals(this.serverId, other.serverId)
            && java.util.Objects.equals(this.remoteId, other.remoteId)
            && java.util.Objects.equals(this.remoteAlbumId, other.remoteAlbumId)
            && java.util.Objects.equals(this.remoteArtistId, other.remoteArtistId)
            && java.util.Objects.equals(this.remotePath, other.remotePath)
            && java.util.Objects.equals(this.providerExtra, other.providerExtra)
            && java.util.Objects.equals(this.contentHash, other.contentHash)
            && java.util.Objects.equals(this.codec, other.codec)
            && java.util.Objects.equals(this.container, other.container)
            && java.util.Objects.equals(this.sampleRate, other.sampleRate)
            && java.util.Objects.equals(this.bitDepth, other.bitDepth)
            && java.util.Objects.equals(this.bitrate, other.bitrate)
            && java.util.Objects.equals(this.channels, other.channels)
            && java.util.Objects.equals(this.lossless, other.lossless)
            && java.util.Objects.equals(this.audioMime, other.audioMime)
            && java.util.Objects.equals(this.coverHash, other.coverHash)
            && java.util.Objects.equals(this.coverUrl, other.coverUrl)
            && java.util.Objects.equals(this.sortTitle, other.sortTitle)
            && java.util.Objects.equals(this.sortArtist, other.sortArtist)
            && java.util.Objects.equals(this.sortAlbumArtist, other.sortAlbumArtist)
            && java.util.Objects.equals(this.sortAlbum, other.sortAlbum)
            && this.compilation == other.compilation
            && java.util.Objects.equals(this.composer, other.composer)
            && java.util.Objects.equals(this.rgTrackGain, other.rgTrackGain)
            && java.util.Objects.equals(this.rgTrackPeak, other.rgTrackPeak)
            && java.util.Objects.equals(this.rgAlbumGain, other.rgAlbumGain)
            && java.util.Objects.equals(this.rgAlbumPeak, other.rgAlbumPeak)
            && java.util.Objects.equals(this.userKey, other.userKey)
            && java.util.Objects.equals(this.matchKey, other.matchKey)
            && java.util.Objects.equals(this.albumCanon, other.albumCanon)
            && java.util.Objects.equals(this.albumKey, other.albumKey)
            && java.util.Objects.equals(this.albumTitleKey, other.albumTitleKey)
            && java.util.Objects.equals(this.artistKey, other.artistKey)
            && java.util.Objects.equals(this.genreKey, other.genreKey)
            && java.util.Objects.equals(this.composerKey, other.composerKey)
            && java.util.Objects.equals(this.titleSort, other.titleSort)
            && java.util.Objects.equals(this.artistSort, other.artistSort)
            && java.util.Objects.equals(this.albumSort, other.albumSort)
            && java.util.Objects.equals(this.titleLetter, other.titleLetter)
            && java.util.Objects.equals(this.searchText, other.searchText)
            && this.playable == other.playable
            && java.util.Objects.equals(this.titleSearch, other.titleSearch)
            && java.util.Objects.equals(this.artistAlbumSearch, other.artistAlbumSearch)
            && java.util.Objects.equals(this.displayTitle, other.displayTitle)
            && java.util.Objects.equals(this.displayArtist, other.displayArtist)
            && java.util.Objects.equals(this.displayAlbumArtist, other.displayAlbumArtist)
            && java.util.Objects.equals(this.displayAlbum, other.displayAlbum)
            && java.util.Objects.equals(this.displayGenre, other.displayGenre)
            && java.util.Objects.equals(this.displayYear, other.displayYear)
            && java.util.Objects.equals(this.displayTrackNo, other.displayTrackNo)
            && java.util.Objects.equals(this.displayDiscNo, other.displayDiscNo)
            && java.util.Objects.equals(this.displayComposer, other.displayComposer)
            && java.util.Objects.equals(this.overridesHash, other.overridesHash)
            && java.util.Objects.equals(this.extraJson, other.extraJson)
            && java.util.Objects.equals(this.volumeId, other.volumeId)
            && java.util.Objects.equals(this.mediastoreId, other.mediastoreId)
            && java.util.Objects.equals(this.mediaKind, other.mediaKind)
            && java.util.Objects.equals(this.folderPath, other.folderPath)
            && java.util.Objects.equals(this.folderKey, other.folderKey)
            && java.util.Objects.equals(this.trackArtistKey, other.trackArtistKey)
            && java.util.Objects.equals(this.trackArtistSort, other.trackArtistSort);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, origin, title, artist, albumArtist, album, genre, year, trackNo, discNo, durationMs, addedAt, audioPath, sourceUri, documentId, sourceName, sourceSize, sourceMtime, sourceMime, fingerprint, externalLibraryId, externalStatus, serverId, remoteId, remoteAlbumId, remoteArtistId, remotePath, providerExtra, contentHash, codec, container, sampleRate, bitDepth, bitrate, channels, lossless, audioMime, coverHash, coverUrl, sortTitle, sortArtist, sortAlbumArtist, sortAlbum, compilation, composer, rgTrackGain, rgTrackPeak, rgAlbumGain, rgAlbumPeak, userKey, matchKey, albumCanon, albumKey, albumTitleKey, artistKey, genreKey, composerKey, titleSort, artistSort, albumSort, titleLetter, searchText, playable, titleSearch, artistAlbumSearch, displayTitle, displayArtist, displayAlbumArtist, displayAlbum, displayGenre, displayYear, displayTrackNo, displayDiscNo, displayComposer, overridesHash, extraJson, volumeId, mediastoreId, mediaKind, folderPath, folderKey, trackArtistKey, trackArtistSort);
    }

    @Override
    public String toString() {
        return "TrackEntity(" + "id=" + this.id + ", " + "origin=" + this.origin + ", " + "title=" + this.title + ", " + "artist=" + this.artist + ", " + "albumArtist=" + this.albumArtist + ", " + "album=" + this.album + ", " + "genre=" + this.genre + ", " + "year=" + this.year + ", " + "trackNo=" + this.trackNo + ", " + "discNo=" + this.discNo + ", " + "durationMs=" + this.durationMs + ", " + "addedAt=" + this.addedAt + ", " + "audioPath=" + this.audioPath + ", " + "sourceUri=" + this.sourceUri + ", " + "documentId=" + this.documentId + ", " + "sourceName=" + this.sourceName + ", " + "sourceSize=" + this.sourceSize + ", " + "sourceMtime=" + this.sourceMtime + ", " + "sourceMime=" + this.sourceMime + ", " + "fingerprint=" + this.fingerprint + ", " + "externalLibraryId=" + this.externalLibraryId + ", " + "externalStatus=" + this.externalStatus + ", " + "serverId=" + this.serverId + ", " + "remoteId=" + this.remoteId + ", " + "remoteAlbumId=" + this.remoteAlbumId + ", " + "remoteArtistId=" + this.remoteArtistId + ", " + "remotePath=" + this.remotePath + ", " + "providerExtra=" + this.providerExtra + ", " + "contentHash=" + this.contentHash + ", " + "codec=" + this.codec + ", " + "container=" + this.container + ", " + "sampleRate=" + this.sampleRate + ", " + "bitDepth=" + this.bitDepth + ", " + "bitrate=" + this.bitrate + ", " + "channels=" + this.channels + ", " + "lossless=" + this.lossless + ", " + "audioMime=" + this.audioMime + ", " + "coverHash=" + this.coverHash + ", " + "coverUrl=" + this.coverUrl + ", " + "sortTitle=" + this.sortTitle + ", " + "sortArtist=" + this.sortArtist + ", " + "sortAlbumArtist=" + this.sortAlbumArtist + ", " + "sortAlbum=" + this.sortAlbum + ", " + "compilation=" + this.compilation + ", " + "composer=" + this.composer + ", " + "rgTrackGain=" + this.rgTrackGain + ", " + "rgTrackPeak=" + this.rgTrackPeak + ", " + "rgAlbumGain=" + this.rgAlbumGain + ", " + "rgAlbumPeak=" + this.rgAlbumPeak + ", " + "userKey=" + this.userKey + ", " + "matchKey=" + this.matchKey + ", " + "albumCanon=" + this.albumCanon + ", " + "albumKey=" + this.albumKey + ", " + "albumTitleKey=" + this.albumTitleKey + ", " + "artistKey=" + this.artistKey + ", " + "genreKey=" + this.genreKey + ", " + "composerKey=" + this.composerKey + ", " + "titleSort=" + this.titleSort + ", " + "artistSort=" + this.artistSort + ", " + "albumSort=" + this.albumSort + ", " + "titleLetter=" + this.titleLetter + ", " + "searchText=" + this.searchText + ", " + "playable=" + this.playable + ", " + "titleSearch=" + this.titleSearch + ", " + "artistAlbumSearch=" + this.artistAlbumSearch + ", " + "displayTitle=" + this.displayTitle + ", " + "displayArtist=" + this.displayArtist + ", " + "displayAlbumArtist=" + this.displayAlbumArtist + ", " + "displayAlbum=" + this.displayAlbum + ", " + "displayGenre=" + this.displayGenre + ", " + "displayYear=" + this.displayYear + ", " + "displayTrackNo=" + this.displayTrackNo + ", " + "displayDiscNo=" + this.displayDiscNo + ", " + "displayComposer=" + this.displayComposer + ", " + "overridesHash=" + this.overridesHash + ", " + "extraJson=" + this.extraJson + ", " + "volumeId=" + this.volumeId + ", " + "mediastoreId=" + this.mediastoreId + ", " + "mediaKind=" + this.mediaKind + ", " + "folderPath=" + this.folderPath + ", " + "folderKey=" + this.folderKey + ", " + "trackArtistKey=" + this.trackArtistKey + ", " + "trackArtistSort=" + this.trackArtistSort + ")";
    }
}
