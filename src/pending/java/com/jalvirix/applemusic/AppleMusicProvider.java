/*
 * A singleton MusicProvider for Apple Music tracks. It takes each track's artwork from a JSON
 * extra stored on the track entity and supplies no lyrics URL. Streaming, fallback artwork and
 * alias resolution go to the interface defaults, and isEnabled accepts any config. detectProvider
 * reports "musickit" only when the runtime is available, the device reports an Apple Music version
 * and both tokens are present; every other outcome, including a token read that throws, gives
 * null.
 */
package com.jalvirix.applemusic;

import android.content.Context;

import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.serversync.MusicProvider;
import com.jalvirix.serversync.SyncContext;
import com.jalvirix.serversync.SyncNetwork;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import app.auth.AppleMusicMapper;

import kotlin.jvm.internal.Intrinsics;

public final class AppleMusicProvider implements MusicProvider {
    public static final AppleMusicProvider INSTANCE = new AppleMusicProvider();

    private AppleMusicProvider() {
    }

    /**
     * A null extra, JSON that fails to parse, a missing artworkPath key or an empty value all give
     * null. For example, {"artworkPath":"a/b"} gives a/b.
     */
    private String readArtworkPath(TrackEntity t) {
        String extra;
        String v = null;
        Object b = null;
        extra = t.getProviderExtra();

        if (extra != null) {
            try {
                b = new JSONObject(extra).optString("artworkPath", "");
            } catch (Throwable e) {
                // unparsable extra: no artwork path
            }

            v = (String) b;
            // Empty becomes null, so callers need to test only for null.
            v = v == null || v.length() <= 0 ? null : v;
        }
        return v;
    }

    @Override
    public String artworkUrl(TrackEntity t, SyncContext r, SyncNetwork net) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(r, "r");
        Intrinsics.checkNotNullParameter(net, "net");
        String res = null;
        String readRes = readArtworkPath(t);

        // A track without a stored path returns null without calling the mapper.
        if (readRes != null) {
            // mask 2: the mapper's default value for the int argument
            return AppleMusicMapper.artworkUrl$default(AppleMusicMapper.INSTANCE, readRes, 0, 2, null);
        }

        return res;
    }

    @Override
    public String artworkPath(TrackEntity t, SyncContext r) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(r, "r");
        return readArtworkPath(t);
    }

    @Override
    public boolean isEnabled(JSONObject config) {
        Intrinsics.checkNotNullParameter(config, "config");
        return true;
    }

    @Override
    public String detectProvider(Context ctx, JSONObject config) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(config, "config");
        String res = null;
        // The checks return null in order, so the vault is read only after the runtime and device
        // checks pass.
        if (!AppleMusicRuntime.INSTANCE.getProvider().isAvailable()) {
            return res;
        }
        if (DeviceSupport.INSTANCE.getAppleMusicVersion(ctx) == null) {
            return res;
        }
        TokenState tokenState;
        try {
            // A fresh provider still uses the shared static cache, so a recent read may be
            // answered without touching the vault.
            tokenState = new AppleMusicTokenProvider(ctx).read();
        } catch (Exception e) {
            return res;
        }
        // UnavailableState and BusyState both give null. A PresentState built from fallback values
        // still counts.
        if (tokenState instanceof TokenState.PresentState) {
            return "musickit";
        }
        return res;
    }

    @Override public String streamingUrl(TrackEntity entity, SyncContext syncContext, SyncNetwork network) throws UnsupportedEncodingException {
        return MusicProvider.super.streamingUrl(entity, syncContext, network);
    }

    @Override
    public String fallbackArtworkUrl(TrackEntity entity, SyncContext syncContext) {
        return MusicProvider.super.fallbackArtworkUrl(entity, syncContext);
    }

    @Override public String lyricsUrl(TrackEntity t, SyncContext r, SyncNetwork net) {
        Intrinsics.checkNotNullParameter(t, "t");
        Intrinsics.checkNotNullParameter(r, "r");
        Intrinsics.checkNotNullParameter(net, "net");
        // Lyrics are never offered for these tracks.
        return null;
    }

    @Override public String resolveAlias(String s, SyncContext syncContext) {
        return MusicProvider.super.resolveAlias(s, syncContext);
    }
}
