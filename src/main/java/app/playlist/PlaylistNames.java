package app.playlist;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Tells playlist files by name: the M3U files the M3U importer reads (.m3u, .m3u8).
 */
public final class PlaylistNames {
    public static final PlaylistNames instance = new PlaylistNames();

    private PlaylistNames() {
    }

    public final boolean isPlaylist(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        String lowerCase = name.toLowerCase(Locale.ROOT);
        return lowerCase.endsWith(".m3u") || lowerCase.endsWith(".m3u8");
    }
}
