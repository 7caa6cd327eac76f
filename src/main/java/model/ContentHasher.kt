package model

import app.model.TrackRecord
import java.security.MessageDigest

/**
 * Hash of everything a source says about a track except its id, so an unchanged re-import is
 * skipped and any changed field forces a rebuild.
 */
object ContentHasher {
    fun hash(record: TrackRecord): String {
        val fields = with(record) {
            listOf(
                origin, title, artist, albumArtist, album, genre, year, trackNo, discNo, durationMs, addedAt,
                audioPath, contentUri, documentId, sourceName, sourceSize, sourceMtime, sourceMime, fingerprint,
                externalLibraryId, externalStatus, serverId, remoteId, remoteAlbumId, remoteArtistId, remotePath,
                providerExtra, codec, container, sampleRate, bitDepth, bitrate, channels, lossless, audioMime,
                coverHash, coverUrl, sortTitle, sortArtist, sortAlbumArtist, sortAlbum, compilation, composer,
                rgTrackGain, rgTrackPeak, rgAlbumGain, rgAlbumPeak, extraJson, mediaStoreId, mediaKind,
            )
        }
        return hashFields(fields)
    }

    /** SHA-256 of the fields in order, as lowercase hex. */
    fun hashFields(fields: List<Any?>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (field in fields) {
            // Each value is length-prefixed and null has its own tag, so "ab"+"c" and "a"+"bc" differ.
            if (field == null) {
                digest.update(0)
            } else {
                val bytes = field.toString().toByteArray(Charsets.UTF_8)
                digest.update(1)
                digest.update("${bytes.size}:".toByteArray(Charsets.UTF_8))
                digest.update(bytes)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
