/*
 * Turns Apple Music API resource JSON into song JSON objects and PlaylistData for a remote server.
 * toSong reads most fields from the resource's own attributes first, then from the first catalog
 * relationship entry's attributes, then a fixed default. catalogIdOf and unplayableReason decide
 * whether the song is marked playable. A SongIndex is filled with toSong's output through add;
 * buildPlaylist then maps each playlist entry to a song id through that index. Songs must
 * therefore be added before playlists that refer to them are built.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalvirix.serversync.PlaylistData;

public final class AppleMusicMapper
{
    public static final AppleMusicMapper INSTANCE = new AppleMusicMapper();
    private AppleMusicMapper() {}

    /**
     * Kotlin's matches tests the whole input, so this needs one or more ASCII digits and nothing
     * else. "123" passes, while "" and "12a" fail, and catalogIdOf turns every failure into "".
     */
    private static final Regex DIGITS_PATTERN = new Regex("^\\d+$");

    public final String artworkUrl(String input, int sizePx)
    {
        String url = JsonValues.INSTANCE.string(input, "");
        if (url.length() == 0) return "";

        int size = Math.max(1, sizePx);
        String stripped = new Regex("^https?://", RegexOption.IGNORE_CASE).replace(url, "");

        String replacedWidth = StringsKt.replace(stripped, "{w}", String.valueOf(size), false);
        String replacedHeight = StringsKt.replace(replacedWidth, "{h}", String.valueOf(size), false);
        return "https://" + replacedHeight;
    }

    /**
     * Mask bit 2 marks sizePx as omitted, which makes the size 600.
     */
    public static /* synthetic */ String artworkUrl(AppleMusicMapper appleMusicMapper, String input, int sizePx, int mask, Object marker)
    {
        if ((mask & 2) != 0) {
            sizePx = 600;
        }

        return appleMusicMapper.artworkUrl(input, sizePx);
    }

    /**
     * Unlike the pattern in artworkUrl, this one also drops leading whitespace before the scheme.
     * toSong stores the result as artworkPath and passes it back into artworkUrl to build the
     * https cover URL.
     */
    public final String stripScheme(Object urlLike)
    {
        String s = JsonValues.INSTANCE.string(urlLike, "");
        if (s.length() == 0) return "";

        return new Regex("^\\s*https?://", RegexOption.IGNORE_CASE).replace(s, "");
    }

    /**
     * Lowercases with Locale.ROOT, so the same id yields the same key whatever the device locale
     * is. An empty id gives "" instead of a bare "applemusic:" prefix.
     */
    public final String storageKey(String remoteId)
    {
        String rid = JsonValues.INSTANCE.string(remoteId, "");
        String normalized = rid.toLowerCase(Locale.ROOT);
        return normalized.length() == 0 ? "" : "applemusic:" + normalized;
    }

    /**
     * Song ids and playlist ids share this format. For example, ("s1", "i.abc") gives
     * "remote:applemusic:s1:i.abc". SongIndex maps remote ids back to these strings.
     */
    public final String buildRemoteId(String serverId, String libraryId)
    {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        Intrinsics.checkNotNullParameter(libraryId, "libraryId");
        return "remote:applemusic:" + serverId + ":" + libraryId;
    }

    /**
     * Prefers the id of the first catalog relationship entry and falls back to
     * attributes.playParams.catalogId. Whichever is found is returned only if it is all digits, so
     * a non-numeric id yields "" just as a missing one does.
     */
    public final String catalogIdOf(JSONObject resource)
    {
        Intrinsics.checkNotNullParameter(resource, "resource");

        JSONObject catalog = findCatalogEntry(resource);
        Object catalogId = catalog != null ? catalog.opt("id") : null;

        if (!JsonValues.INSTANCE.hasValue(catalogId)) {
            JSONObject attrs = resource.optJSONObject("attributes");
            JSONObject playParams = attrs != null ? attrs.optJSONObject("playParams") : null;
            catalogId = playParams != null ? playParams.opt("catalogId") : null;
        }

        String catalogIdStr;
        if (JsonValues.INSTANCE.hasValue(catalogId)) {
            catalogIdStr = JsonValues.INSTANCE.asString(catalogId);
        }
        else {
            catalogIdStr = "";
        }

        if (DIGITS_PATTERN.matches(catalogIdStr)) return catalogIdStr;

        return "";
    }

    /**
     * Returns "" when the song is playable, or else the first failing reason in a fixed order. The
     * first check is a missing numeric catalog id. The second is missing playParams. The third, in
     * strict mode only, is a catalog id above 2147483647 (Integer.MAX_VALUE). For example,
     * "3000000000" gives "catalog-id-too-large" when relaxed is false and "" when it is true.
     */
    public final String unplayableReason(JSONObject resource, boolean relaxed)
    {
        Intrinsics.checkNotNullParameter(resource, "resource");

        String catalogIdStr = catalogIdOf(resource);

        if (catalogIdStr.length() == 0) return "no-catalog-id";

        JSONObject attrs = resource.optJSONObject("attributes");
        Object playParams = attrs != null ? attrs.opt("playParams") : null;

        if (!JsonValues.INSTANCE.hasValue(playParams)) return "not-available";

        if (!relaxed && JsonValues.INSTANCE.toDouble(catalogIdStr) > 2.147483647E9) return "catalog-id-too-large";

        return "";
    }

    public final JSONObject toSong(JSONObject resource, String serverId, boolean relaxed, boolean playlistOnly)
    {
        try {
            Intrinsics.checkNotNullParameter(resource, "resource");
            Intrinsics.checkNotNullParameter(serverId, "serverId");

            JSONObject attrs = resource.optJSONObject("attributes");
            if (attrs == null) attrs = new JSONObject();

            JSONObject catalog = findCatalogEntry(resource);
            JSONObject cattrs = catalog != null ? catalog.optJSONObject("attributes") : null;
            if (cattrs == null) cattrs = new JSONObject();

            String appleId = JsonValues.INSTANCE.string(resource.opt("id"), "");

            // An artist that JsonValues.hasValue rejects in the resource attributes falls back to
            // the catalog's artistName, then to "Unknown Artist". The same value fills both artist
            // and albumArtist.
            Object appleArtist = stringOrNull(attrs.opt("artistName"));
            String artist = JsonValues.INSTANCE.stringOr(appleArtist == null ? cattrs.opt("artistName") : appleArtist, "Unknown Artist");

            String unplayable = unplayableReason(resource, relaxed);

            JSONObject artwork = attrs.optJSONObject("artwork");
            Object artworkUrl = artwork != null ? artwork.opt("url") : null;
            if (!JsonValues.INSTANCE.hasValue(artworkUrl)) {
                JSONObject catalogArtwork = cattrs.optJSONObject("artwork");
                artworkUrl = catalogArtwork != null ? catalogArtwork.opt("url") : null;
            }

            // artworkPath keeps the scheme-less template with its placeholders. The cover fields
            // get the filled https URL at 600 px.
            String artworkPath = stripScheme(artworkUrl);
            String artworkUrlStr = artworkUrl(artworkPath, 600);

            // Only the first related album counts. When any link of
            // relationships.albums.data[0].id is missing, albumId stays null and "" is stored.
            JSONObject relationships = resource.optJSONObject("relationships");
            JSONObject albums = relationships != null ? relationships.optJSONObject("albums") : null;
            JSONArray albumData = albums != null ? albums.optJSONArray("data") : null;
            JSONObject firstAlbum = albumData != null ? albumData.optJSONObject(0) : null;
            Object albumId = firstAlbum != null ? firstAlbum.opt("id") : null;

            String genre = getGenreName(attrs);
            if (genre.length() == 0) genre = INSTANCE.getGenreName(cattrs);

            CharSequence composer;

            JSONObject song = new JSONObject();

            song.put("id", buildRemoteId(serverId, appleId));
            song.put("storageMode", "remote");
            song.put("remoteProvider", "applemusic");
            song.put("remoteServerId", serverId);
            song.put("remoteId", appleId);

            Object appleTitle = stringOrNull(attrs.opt("name"));
            song.put("title", JsonValues.INSTANCE.stringOr(appleTitle == null ? cattrs.opt("name") : appleTitle, "Unknown Title"));

            song.put("artist", artist);
            song.put("albumArtist", artist);

            Object album = stringOrNull(attrs.opt("albumName"));
            song.put("album", JsonValues.INSTANCE.stringOr(album == null ? cattrs.opt("albumName") : album, "Unknown Album"));

            song.put("genre", JsonValues.INSTANCE.string(genre, ""));

            // The composer comes only from the catalog attributes. It is put only when it is
            // non-empty, so the key is absent rather than "".
            composer = JsonValues.INSTANCE.string(cattrs.opt("composerName"), "");
            if (composer.length() > 0) song.put("composer", composer);

            Object releaseSource = stringOrNull(attrs.opt("releaseDate"));
            Long year = parseReleaseYear(releaseSource == null ? cattrs.opt("releaseDate") : releaseSource);
            if (year != null) song.put("year", year.longValue());

            // Numeric fields use nonNullValue rather than stringOrNull, so any present library
            // value wins over the catalog value. For example, trackNumber 0 in the library
            // attributes is chosen, toPositiveLong then rejects it, and trackNo is left out even
            // if the catalog has a number.
            Object trackNo = nonNullValue(attrs.opt("trackNumber"));
            Long trackNo2 = toPositiveLong(trackNo == null ? cattrs.opt("trackNumber") : trackNo);
            if (trackNo2 != null) song.put("trackNo", trackNo2.longValue());

            Object discNo = nonNullValue(attrs.opt("discNumber"));
            Long discNo2 = toPositiveLong(discNo == null ? cattrs.opt("discNumber") : discNo);
            if (discNo2 != null) song.put("discNo", discNo2.longValue());

            Object durationMs = nonNullValue(attrs.opt("durationInMillis"));
            Long durationMs2 = toPositiveLong(durationMs == null ? cattrs.opt("durationInMillis") : durationMs);
            if (durationMs2 != null) song.put("duration_ms", durationMs2.longValue());

            song.put("codec", "aac");
            song.put("lossless", false);

            // createdAt comes from the library attributes only and has no catalog fallback.
            song.put("createdAt", JsonValues.INSTANCE.string(attrs.opt("dateAdded"), ""));
            song.put("albumId", JsonValues.INSTANCE.hasValue(albumId) ? JsonValues.INSTANCE.asString(albumId) : "");
            song.put("catalogId", catalogIdOf(resource));

            // The ISRC is taken only from the catalog attributes.
            song.put("isrc", JsonValues.INSTANCE.string(cattrs.opt("isrc"), ""));

            JSONObject playParams = attrs.optJSONObject("playParams");
            Object kind = playParams != null ? playParams.opt("kind") : null;
            if (!JsonValues.INSTANCE.hasValue(kind)) {
                JSONObject cPlayParams = cattrs.optJSONObject("playParams");
                kind = cPlayParams != null ? cPlayParams.opt("kind") : null;
            }

            song.put("playParamsKind", JsonValues.INSTANCE.string(kind, ""));

            song.put("artworkPath", artworkPath);
            // Both fields derive from the single unplayableReason result, so playable is false
            // exactly when a reason is stored.
            song.put("playable", unplayable.length() == 0);

            if (unplayable.length() > 0) song.put("unplayableReason", unplayable);

            Object contentRating = attrs.opt("contentRating");
            Object catalogContentRating = cattrs.opt("contentRating");

            // explicit is set only when either rating is exactly the string "explicit". Otherwise
            // the key is left out rather than set to false.
            if (Intrinsics.areEqual(contentRating, "explicit") || Intrinsics.areEqual(catalogContentRating, "explicit")) {
                song.put("explicit", true);
            }

            if (playlistOnly) song.put("playlistOnly", true);

            song.put("cover", artworkUrlStr);
            song.put("coverUrl", artworkUrlStr);

            return song;
        }
        catch (Throwable thrown) {
            // JSONException from put is a checked exception. rethrow throws it unchanged instead
            // of wrapping it, so callers see the original exception type.
            throw rethrow(thrown);
        }
    }

    /**
     * Mask bit 4 marks relaxed as omitted and bit 8 marks playlistOnly as omitted. Each omitted
     * flag becomes false.
     */
    public static /* synthetic */ JSONObject toSong(AppleMusicMapper appleMusicMapper, JSONObject resource, String serverId, boolean relaxed, boolean playlistOnly, int mask, Object marker)
    {
        return appleMusicMapper.toSong(
            resource,
            serverId,
            (mask & 4) != 0 ? false : relaxed,
            (mask & 8) != 0 ? false : playlistOnly
        );
    }

    /**
     * Keeps the order of the entries and keeps duplicates. Entries that the index cannot resolve
     * (it returns "") are dropped, so the path list can be shorter than entries. Each element must
     * be a JSONObject, or the cast throws ClassCastException. A missing name becomes "Playlist".
     */
    public final PlaylistData buildPlaylist(JSONObject resource, List entries, String serverId, SongIndex index)
    {
        Intrinsics.checkNotNullParameter(resource, "resource");
        Intrinsics.checkNotNullParameter(entries, "entries");
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        Intrinsics.checkNotNullParameter(index, "index");

        String appleId = JsonValues.INSTANCE.string(resource.opt("id"), "");
        JSONObject attrs = resource.optJSONObject("attributes");

        String name = JsonValues.INSTANCE.stringOr(attrs != null ? attrs.opt("name") : null, "Playlist");

        List paths = new ArrayList();
        Iterator iterator = entries.iterator();

        while (iterator.hasNext()) {
            JSONObject entry = (JSONObject)iterator.next();
            CharSequence path = index.resolveLocalId(entry);
            if (path.length() == 0) path = null;
            if (path != null) paths.add(path);
        }

        String playlistId = INSTANCE.buildRemoteId(serverId, appleId);
        String playlistName = name;

        return new PlaylistData(playlistId, playlistName, null, paths);
    }

    /**
     * Returns relationships.catalog.data[0]. The result is null when any link is missing, when the
     * array is empty, or when its first element is not an object.
     */
    private final JSONObject findCatalogEntry(JSONObject resource)
    {
        JSONObject relationships = resource.optJSONObject("relationships");
        JSONObject catalog = relationships != null ? relationships.optJSONObject("catalog") : null;
        JSONArray data = catalog != null ? catalog.optJSONArray("data") : null;

        if (data != null) {
            if (data.length() <= 0) data = null;
            if (data != null) {
                return data.optJSONObject(0);
            }
        }

        return null;
    }

    /**
     * JSONObject.NULL is org.json's sentinel for an explicit JSON null, so it counts as absent
     * just like a missing key.
     */
    private final Object nonNullValue(Object value)
    {
        return (value == null || value == JSONObject.NULL) ? null : value;
    }

    private final Object stringOrNull(Object value)
    {
        return JsonValues.INSTANCE.hasValue(value) ? value : null;
    }

    /**
     * Rejects NaN, infinities and anything below 1. For example, 0.5 and 0 give null, and 3.0
     * gives 3.
     */
    private final Long toPositiveLong(Object value)
    {
        double number = JsonValues.INSTANCE.toDouble(value);
        return (!Double.isFinite(number) || number < 1.0) ? null : JsonValues.INSTANCE.toLong(number);
    }

    /**
     * YEAR_PATTERN is anchored, so only a leading four-digit year counts. "2019-05-03" gives 2019,
     * while "19-05" or "May 2019" give null. Group 1 is always four digits, so parseLong cannot
     * overflow here.
     */
    private final Long parseReleaseYear(Object releaseDate)
    {
        MatchResult match = YEAR_PATTERN.find(JsonValues.INSTANCE.string(releaseDate, ""), 0);
        if (match == null) return null;

        List groups = match.getGroupValues();
        if (groups == null) return null;

        String yearStr = (String)groups.get(1);
        return (yearStr != null) ? Long.valueOf(Long.parseLong(yearStr)) : null;
    }

    /**
     * Uses only the first entry of genreNames. A missing or empty array gives "", which makes
     * toSong try the catalog attributes next.
     */
    private final String getGenreName(JSONObject attrs)
    {
        Object names = null;

        if (attrs != null) {
            JSONArray namesArray = attrs.optJSONArray("genreNames");
            if (namesArray != null) {
                if (namesArray.length() <= 0) namesArray = null;
                if (namesArray != null) names = namesArray.opt(0);
            }
        }

        if (!JsonValues.INSTANCE.hasValue(names)) return "";
        else return JsonValues.INSTANCE.asString(names);
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)" so the compiler
        // sees that the method ends there.
        throw (T) thrown;
    }

    private static final Regex YEAR_PATTERN = new Regex("^(\\d{4})");

    /**
     * Two lookups from song JSON to the local song id. One is keyed by remote id and the other by
     * numeric catalog id.
     */
    public static final class SongIndex
    {
        private final HashMap idByRemoteId;
        private final HashMap idByCatalogId;

        public SongIndex()
        {
            this.idByRemoteId = new HashMap();
            this.idByCatalogId = new HashMap();
        }

        /**
         * A song without a remoteId is skipped entirely, including its catalog id. For a repeated
         * remoteId the later song replaces the earlier one. For a repeated catalogId the first
         * song added keeps the slot. optString returns "" for a missing key, so the not-null
         * checks pass.
         */
        public final void add(JSONObject song)
        {
            Intrinsics.checkNotNullParameter(song, "song");

            CharSequence remoteId = song.optString("remoteId");
            Intrinsics.checkNotNull(remoteId);
            if (remoteId.length() == 0) return;

            idByRemoteId.put(remoteId, song.optString("id"));

            CharSequence catalogId = song.optString("catalogId");
            Intrinsics.checkNotNull(catalogId);

            if (catalogId.length() > 0 && !idByCatalogId.containsKey(catalogId)) {
                idByCatalogId.put(catalogId, song.optString("id"));
            }
        }

        /**
         * Tries the entry id as a remote id first, then a catalog id. When catalogIdOf finds none,
         * a "songs" entry with an all-digit id uses that id as the catalog id. For example,
         * {"type":"songs","id":"123"} with no relationships looks up "123". Returns "" when
         * nothing matches.
         */
        public final String resolveLocalId(JSONObject entry)
        {
            Intrinsics.checkNotNullParameter(entry, "entry");

            String entryId = JsonValues.INSTANCE.string(entry.opt("id"), "");

            if (entryId.length() > 0) {
                Object byRemote = idByRemoteId.get(entryId);
                if (byRemote != null) return (String)byRemote;
            }

            String catalogId = INSTANCE.catalogIdOf(entry);

            if (catalogId.length() == 0) {
                if (Intrinsics.areEqual(entry.opt("type"), "songs")) {
                    catalogId = AppleMusicMapper.getDigitsPattern().matches(entryId) ? entryId : "";
                }
                else {
                    catalogId = "";
                }
            }

            if (catalogId.length() > 0) {
                Object byCatalog = idByCatalogId.get(catalogId);
                return byCatalog != null ? (String)byCatalog : "";
            }

            return "";
        }
    }

    public static final Regex getDigitsPattern() { return DIGITS_PATTERN; }
}
