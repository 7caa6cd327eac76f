/*
 * Turns library track rows into media3 MediaItems for browsing and playback. It picks a playable
 * uri by track origin (a resolver-built uri, a stream url from RemoteSource, or a local file or
 * content path), fills the metadata with display-field fallbacks, and builds artwork uris through
 * NpodArtProvider. A media id can carry a browse context joined to the track id by U+001F; the
 * MediaIdCodec companion encodes and splits these ids. mapIdsToItems goes the other way, stripping
 * the context and looking each track up through AutoDao together with the current remote ids.
 */
package com.lanrelor.exoplayerradio;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.AutoDao;
import com.jalvirix.librarydb.db.TrackEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import remote.RemoteSource;
import resolve.MediaRequest;
import resolve.Selection;
import media.resolve.TrackResolver;

public final class MediaItemMapper {
    private final LibraryStore store;
    private final String artAuthority;
    private final RemoteSource remote;
    /**
     * volatile so a Labels set by setLabels on one thread is visible to readers on others.
     */
    private volatile Labels labels;

    /**
     * Exposed through MediaIdCodec.getRootTabIds.
     */
    private static final Set<String> rootTabIds = SetsKt.setOf(new String[]{"tab:albums", "tab:artists", "tab:playlists", "tab:songs"});

    private static final List<String> recentCategoryIds = CollectionsKt.listOf(new String[]{"recent_played", "most_played", "recent_added"});

    @NotNull
    public static final MediaIdCodec Companion = new MediaIdCodec(null);

    public MediaItemMapper(@NotNull LibraryStore store, @NotNull String authority, @NotNull Labels labels, @NotNull RemoteSource remote) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(authority, "artAuthority");
        Intrinsics.checkNotNullParameter(labels, "labels");
        Intrinsics.checkNotNullParameter(remote, "remote");
        this.store = store;
        this.artAuthority = authority;
        this.remote = remote;
        this.labels = labels;
    }

    /**
     * A null hash, or one rejected by isValidHash, gives null, so only valid hashes are turned
     * into artwork uris.
     */
    @Nullable
    private final Uri coverUri(@Nullable String str) {
        if (str == null) return null;
        NpodArtProvider.Companion companion = NpodArtProvider.Companion;
        if (!companion.isValidHash(str)) return null;
        Uri buildHashUri = companion.buildHashUri(this.artAuthority, str);
        return buildHashUri;
    }

    /**
     * The database's AutoDao is fetched fresh on every call instead of being cached in a field.
     */
    private final AutoDao autoDao() {
        AutoDao autoDao = this.store.getDatabase().autoDao();
        return autoDao;
    }

    /**
     * The current remote ids are passed with every DAO query below.
     */
    @NotNull
    private final List<String> remoteIds() {
        return this.remote.remoteIds();
    }

    /**
     * The cover-hash uri takes priority. Otherwise a remote-origin track that RemoteSource can
     * look up gets a per-track uri by id, and every other track gets no artwork.
     */
    private final Uri artworkUri(TrackEntity t) {
        Uri trackUri;
        Uri coverUri = coverUri(t.getCoverHash());
        if (coverUri == null) {
            if (Intrinsics.areEqual(t.getOrigin(), "remote") && this.remote.lookup(t) != null) {
                NpodArtProvider.Companion companion = NpodArtProvider.Companion;
                trackUri = companion.buildTrackUri(this.artAuthority, t.getId());
            } else {
                trackUri = null;
            }
            return trackUri;
        } else {
            return coverUri;
        }
    }


    public static final class MediaIdCodec {

        private MediaIdCodec() {
        }

        public MediaIdCodec(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        @NotNull
        public final Set<String> getRootTabIds() {
            Set<String> set = MediaItemMapper.rootTabIds;
            return set;
        }

        // Context and track id are joined by the unit separator character.
        @NotNull
        public final String encodeMediaId(@NotNull String ctx, @NotNull String trackId) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(trackId, "trackId");
            return ctx + "\u001f" + trackId;
        }

        @NotNull
        public final String trackIdOf(@NotNull String id) {
            Intrinsics.checkNotNullParameter(id, "mediaId");
            return (String) splitMediaId(id).getSecond();
        }

        @Nullable
        public final String localPathOf(@NotNull TrackEntity t) {
            String str;
            Intrinsics.checkNotNullParameter(t, "t");
            String origin = t.getOrigin();
            if (Intrinsics.areEqual(origin, "remote")) return null;
            if (Intrinsics.areEqual(origin, "external")) {
                String sourceUri = t.getSourceUri();
                str = sourceUri != null && StringsKt.startsWith$default(sourceUri, "content://", false, 2, (Object) null) ? sourceUri : null;
                return str;
            }
            String audioPath = t.getAudioPath();
            str = audioPath != null && StringsKt.startsWith$default(audioPath, "file://", false, 2, (Object) null) ? audioPath : null;
            return str;
        }

        @NotNull
        public final Pair<String, String> splitMediaId(@NotNull String mediaId) {
            Intrinsics.checkNotNullParameter(mediaId, "mediaId");
            int idx = StringsKt.indexOf$default(mediaId, '\u001f', 0, false, 6, (Object) null);
            if (idx < 0) return TuplesKt.to(null, mediaId);
            String substring = mediaId.substring(0, idx);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            String str = substring;
            String str2 = str.length() == 0 ? null : str;
            String substring2 = mediaId.substring(idx + 1);
            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
            return TuplesKt.to(str2, substring2);
        }
    }


    /**
     * Seven display strings, all required to be non-null; equals and hashCode compare every one of
     * them.
     */
    public static final class Labels {
    private final String albums;
    private final String artists;
    private final String playlists;
    private final String songs;
    private final String recentPlayed;
    private final String mostPlayed;
    private final String recentAdded;

    public Labels(@NotNull String albums, @NotNull String artists, @NotNull String playlists, @NotNull String songs, @NotNull String recentPlayed, @NotNull String mostPlayed, @NotNull String recentAdded) {
        Intrinsics.checkNotNullParameter(albums, "albums");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(playlists, "playlists");
        Intrinsics.checkNotNullParameter(songs, "songs");
        Intrinsics.checkNotNullParameter(recentPlayed, "recentPlayed");
        Intrinsics.checkNotNullParameter(mostPlayed, "mostPlayed");
        Intrinsics.checkNotNullParameter(recentAdded, "recentAdded");
        this.albums = albums;
        this.artists = artists;
        this.playlists = playlists;
        this.songs = songs;
        this.recentPlayed = recentPlayed;
        this.mostPlayed = mostPlayed;
        this.recentAdded = recentAdded;
    }

    @NotNull
    public String toString() {
        return "Labels(albums=" + this.albums + ", artists=" + this.artists + ", playlists=" + this.playlists + ", songs=" + this.songs + ", recentPlayed=" + this.recentPlayed + ", mostPlayed=" + this.mostPlayed + ", recentAdded=" + this.recentAdded + ')';
    }

    public int hashCode() {
        int result = this.albums.hashCode();
        return (((((((((((result * 31) + this.artists.hashCode()) * 31) + this.playlists.hashCode()) * 31) + this.songs.hashCode()) * 31) + this.recentPlayed.hashCode()) * 31) + this.mostPlayed.hashCode()) * 31) + this.recentAdded.hashCode();
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof Labels)) return false;
        Labels labels = (Labels) other;
        if (!Intrinsics.areEqual(this.albums, labels.albums)) return false;
        if (!Intrinsics.areEqual(this.artists, labels.artists)) return false;
        if (!Intrinsics.areEqual(this.playlists, labels.playlists)) return false;
        if (!Intrinsics.areEqual(this.songs, labels.songs)) return false;
        if (!Intrinsics.areEqual(this.recentPlayed, labels.recentPlayed)) return false;
        if (!Intrinsics.areEqual(this.mostPlayed, labels.mostPlayed)) return false;
        if (!Intrinsics.areEqual(this.recentAdded, labels.recentAdded)) return false;
        return true;
    }
}


    /**
     * Builds a MediaRequest with a typed "album" selection keyed by albumKey and carrying the
     * given track id.
     */
    private final MediaRequest buildAlbumItem(String str, String trackId) {
        MediaRequest requestMoodTrigger = new MediaRequest(new Selection.Typed("album", MapsKt.mapOf(TuplesKt.to("albumKey", str)), null, 4, null), trackId, null, 4, null);
        return requestMoodTrigger;
    }

    @Nullable
    public final MediaItem buildMediaItem(@NotNull TrackEntity t, @Nullable String ctx) {
        Intrinsics.checkNotNullParameter(t, "t");
        boolean useStream = Intrinsics.areEqual(t.getOrigin(), "remote");
        String uri = TrackResolver.helpers.isAppleMusic(t) ? TrackResolver.helpers.appleMusicUri(t) : (useStream ? this.remote.streamUrlFor(t) : Companion.localPathOf(t));
        String uriString = uri;
        if (uriString == null) return null;
        String titleOrSource = t.getDisplayTitle();
        if (titleOrSource.length() == 0) titleOrSource = t.getTitle();
        if (titleOrSource.length() == 0) {
            String src = t.getSourceName();
            titleOrSource = src == null ? "" : src;
        }
        MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder().setTitle(titleOrSource);
        String displayArtist = t.getDisplayArtist();
        metaBuilder.setArtist(displayArtist == null ? t.getArtist() : displayArtist);
        String displayAlbum = t.getDisplayAlbum();
        metaBuilder.setAlbumTitle(displayAlbum == null ? t.getAlbum() : displayAlbum).setIsBrowsable(Boolean.valueOf(false)).setIsPlayable(Boolean.valueOf(true)).setMediaType(1);
        Intrinsics.checkNotNullExpressionValue(metaBuilder, "setMediaType(...)");
        Long durMs = t.getDurationMs();
        if (durMs != null) {
            Long v = durMs.longValue() > 0 ? durMs : null;
            if (v != null) metaBuilder.setDurationMs(v.longValue());
        }
        Uri art = artworkUri(t);
        if (art != null) metaBuilder.setArtworkUri(art);
        // An empty ctx is treated like null, so the media id is the plain track id.
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setMediaId(ctx == null || ctx.length() == 0 ? t.getId() : Companion.encodeMediaId(ctx, t.getId())).setMediaMetadata(metaBuilder.build());
        // Remote tracks browsed within a context get their uri resolved later.
        if (!useStream || ctx == null || ctx.length() == 0) itemBuilder.setUri(uriString);
        return itemBuilder.build();
    }

    @NotNull
    public final List<MediaItem> mapIdsToItems(@NotNull List<String> ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        List out = new ArrayList();
        for (String id : ids) {
            TrackEntity trackEntity = autoDao().findTrack(Companion.trackIdOf(id), remoteIds());
            MediaItem eachItem = trackEntity == null ? null : buildMediaItem$default(this, trackEntity, null, 2, null);
            MediaItem item = eachItem;
            if (item != null) out.add(item);
        }
        return out;
    }

    @Nullable
    public final MediaRequest firstRecentItem() {
        List items = autoDao().queryItems(1, remoteIds());
        TrackEntity first = (TrackEntity) CollectionsKt.firstOrNull(items);
        if (first == null) return null;
        MediaRequest result = buildAlbumItem(first.getAlbumKey(), first.getId());
        return result;
    }

    public final void setLabels(@NotNull Labels l) {
        Intrinsics.checkNotNullParameter(l, "l");
        this.labels = l;
    }

    /**
     * Bit 2 of the mask marks the context argument as omitted, so it is replaced with null;
     * mapIdsToItems calls this with mask 2.
     */
    public static MediaItem buildMediaItem$default(MediaItemMapper mediaItemMapper, TrackEntity trackEntity, String str, int i, Object obj) {
        if ((i & 2) != 0) str = null;
        return mediaItemMapper.buildMediaItem(trackEntity, str);
    }
}
