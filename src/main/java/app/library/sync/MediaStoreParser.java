/*
 * Turns legacy "mediastore:" user keys into LegacyMediaStoreRef values and rewrites a TrackRecord
 * to point at that item. parseLegacyRef validates the key first. withLegacyLocation then takes the
 * ref, a location result and a document volume, rebuilds the content and document URIs through
 * TreePathChecker, and returns a copy of the record that keeps its other values.
 */
package app.library.sync;

import app.model.TrackRecord;
import app.scan.TreePathChecker;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class MediaStoreParser {
    public static final MediaStoreParser INSTANCE = new MediaStoreParser();

    private MediaStoreParser() {
    }

    // Parses "mediastore:<volume>:<id>" with a positive id.
    public final LegacyMediaStoreRef parseLegacyRef(String userKey) {
        // Stays null on every failed check, so a malformed key gives null rather than an
        // exception.
        LegacyMediaStoreRef legacyMediaStoreRef = null;
        String trimmed = userKey != null ? StringsKt.trim(userKey).toString() : null;
        if (trimmed == null) {
            // A null key becomes empty and then fails the prefix check.
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "mediastore:", false)) {
            return null;
        }
        // 11 is the length of "mediastore:".
        String rest = trimmed.substring(11);
        Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
        // The last colon splits volume from id, so a volume name may itself contain colons. Colon
        // 0 means an empty volume and -1 means no separator, and both are rejected.
        int colon = StringsKt.lastIndexOf(rest, ':', StringsKt.getLastIndex(rest), false);
        if (colon <= 0) {
            return null;
        }
        String idPart = rest.substring(colon + 1);
        Intrinsics.checkNotNullExpressionValue(idPart, "substring(...)");
        Long parsedId = StringsKt.toLongOrNull(idPart);
        if (parsedId != null) {
            long longValue = parsedId.longValue();
            // Zero, negative and non-numeric ids, as well as values outside long range, give null.
            // Example: "mediastore:external:42" gives (external, 42), while
            // "mediastore:external:0" gives null.
            Long positiveId = longValue > 0 ? Long.valueOf(longValue) : null;
            if (positiveId != null) {
                long mediaId = positiveId.longValue();
                String volumeName = rest.substring(0, colon);
                Intrinsics.checkNotNullExpressionValue(volumeName, "substring(...)");
                legacyMediaStoreRef = new LegacyMediaStoreRef(volumeName, mediaId);
            }
        }
        return legacyMediaStoreRef;
    }

    public final TrackRecord withLegacyLocation(TrackRecord trackRecord, LegacyMediaStoreRef legacyMediaStoreRef, MediaStoreLocation mediaStoreLocation, String documentVolume) {
        Intrinsics.checkNotNullParameter(trackRecord, "src");
        Intrinsics.checkNotNullParameter(legacyMediaStoreRef, "ref");
        Intrinsics.checkNotNullParameter(mediaStoreLocation, "loc");
        Intrinsics.checkNotNullParameter(documentVolume, "documentVolume");
        // A blank volume from loc falls back to the ref's volume before either content URI is
        // built.
        String volumeName = mediaStoreLocation.getVolumeName();
        if (StringsKt.isBlank(volumeName)) {
            volumeName = legacyMediaStoreRef.getVolumeName();
        }
        // Only an existing media content URI is kept; anything else is rebuilt from volume and id.
        String contentUri = trackRecord.getContentUri();
        if (contentUri != null) {
            if (!StringsKt.startsWith(contentUri, "content://media/", false)) {
                contentUri = null;
            }
            if (contentUri == null) {
                contentUri = TreePathChecker.INSTANCE.mediaContentUri(TreePathChecker.INSTANCE.normalizeVolumeName(volumeName), legacyMediaStoreRef.getMediaId());
            }
        } else {
            contentUri = TreePathChecker.INSTANCE.mediaContentUri(TreePathChecker.INSTANCE.normalizeVolumeName(volumeName), legacyMediaStoreRef.getMediaId());
        }
        // The document URI is always rebuilt from documentVolume and loc's relative path and
        // display name, so any earlier value in the record is dropped.
        String documentUriOf = TreePathChecker.INSTANCE.documentUriOf(documentVolume, mediaStoreLocation.getRelativePath(), mediaStoreLocation.getDisplayName());
        long mediaId = legacyMediaStoreRef.getMediaId();
        // Only these values differ from src: the fixed strings "external" and "available", the two
        // URIs, loc's display name and the ref's media id. The id and every other argument are
        // passed through from src.
        return trackRecord.copy(trackRecord.getId(), "external", trackRecord.getTitle(), trackRecord.getArtist(), trackRecord.getAlbumArtist(), trackRecord.getAlbum(),
                trackRecord.getGenre(), trackRecord.getYear(), trackRecord.getTrackNo(), trackRecord.getDiscNo(), trackRecord.getDurationMs(), trackRecord.getAddedAt(),
                trackRecord.getAudioPath(), contentUri, documentUriOf, mediaStoreLocation.getDisplayName(), trackRecord.getSourceSize(), trackRecord.getSourceMtime(),
                trackRecord.getSourceMime(), trackRecord.getFingerprint(), trackRecord.getExternalLibraryId(), "available", trackRecord.getServerId(), trackRecord.getRemoteId(),
                trackRecord.getRemoteAlbumId(), trackRecord.getRemoteArtistId(), trackRecord.getRemotePath(), trackRecord.getProviderExtra(), trackRecord.getCodec(), trackRecord.getContainer(),
                trackRecord.getSampleRate(), trackRecord.getBitDepth(), trackRecord.getBitrate(), trackRecord.getChannels(), trackRecord.getLossless(), trackRecord.getAudioMime(),
                trackRecord.getCoverHash(), trackRecord.getCoverUrl(), trackRecord.getSortTitle(), trackRecord.getSortArtist(), trackRecord.getSortAlbumArtist(), trackRecord.getSortAlbum(),
                trackRecord.getCompilation(), trackRecord.getComposer(), trackRecord.getRgTrackGain(), trackRecord.getRgTrackPeak(), trackRecord.getRgAlbumGain(), trackRecord.getRgAlbumPeak(),
                trackRecord.getExtraJson(), mediaId, trackRecord.getMediaKind());
    }
}
