/*
 * Serves artwork images as read-only file descriptors, mapping each content URI to a file on disk.
 * openFile parses the URI into one of a cache hash, a track id or a book id, checks the calling
 * app, then turns that key into a file through the local artwork store, the remote track cache or
 * the book's stored cover URL. The Companion both builds and parses these URIs, so its builders
 * and parsers must agree on the path shape. Both caches are created lazily from the provider's
 * Context and shared across calls, as is the map of per-caller verdicts.
 */
package com.lanrelor.exoplayerradio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.jalvirix.librarydb.db.AudiobookEntity;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.TrackEntity;

import art.ArtworkRef;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import remote.AutoArtCache;
import remote.RemoteArtResolver;

import artwork.ArtworkCache;
import artwork.CacheMode;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read-only ContentProvider that serves artwork files.
 *
 * Three URI shapes are supported:
 *   content://{authority}/b/{bookId}              -- resolves the book's coverUrl
 *   content://{authority}/h/{hash}                -- resolves a cache entry by its 64-char hex hash
 *   content://{authority}/t/{trackId}             -- resolves a remote track's artwork
 *
 * Book covers matching `^[a-z]+-audiobook:` are resolved through RemoteArtResolver.
 *
 * Every openFile call returns a file descriptor or throws.
 */

public final class NpodArtProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Prepares the remote resolver at provider start-up; returning true tells the system
        // creation succeeded.
        RemoteArtResolver.Companion.ensureInitialized();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the URI is
        // parsed.
        if (!Intrinsics.areEqual(mode, "r")) {
            throw new SecurityException("read-only");
        }
        // Each parser accepts only its own first segment (h, t or b), so at most one of the three
        // values is non-null, and later parsers are skipped once an earlier one has matched.
        String hash = Companion.parseHash(uri);
        String trackId = hash == null ? Companion.parseTrackId(uri) : null;
        String bookId = hash == null && trackId == null ? Companion.parseBookId(uri) : null;
        if (hash == null && trackId == null && bookId == null) {
            throw new FileNotFoundException("bad artwork uri");
        }
        // Only trusted callers may read artwork bytes.
        if (!isCallerAllowed()) {
            // A refused caller gets the same exception and message as a missing file.
            throw new FileNotFoundException("no artwork");
        }
        // A file descriptor needs a real file, so the artwork is resolved to one.
        File file;
        if (hash != null) {
            // Hash URIs read straight from the local artwork store with no database lookup.
            file = getArtworkCache().fileFor(hash, CacheMode.AUTO);
        } else if (trackId != null) {
            file = remoteTrackArtFile(trackId);
        } else {
            Intrinsics.checkNotNull(bookId);
            file = localArtFile(bookId);
        }
        // Resolvers return null for unknown ids, unusable covers and swallowed errors, and all of
        // these end here as "no artwork".
        if (file == null) {
            throw new FileNotFoundException("no artwork");
        }
        // ParcelFileDescriptor.open itself throws FileNotFoundException if the resolved path does
        // not exist on disk.
        ParcelFileDescriptor opened = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        Intrinsics.checkNotNullExpressionValue(opened, "open(...)");
        return opened;
    }

    /**
     * Looks the book up in the library database and resolves its coverUrl, which has two usable
     * forms: a native-artwork: prefix followed by a cache hash, or a remote audiobook reference. A
     * missing book, a null cover (turned into an empty string) or any other value yields null.
     */
    private final File localArtFile(String bookId) {
        try {
            Context context = getContext();
            if (context == null) {
                // Thrown only to leave through the catch below, which turns it into a null result.
                throw new IllegalArgumentException("Required value was null.");
            }
            AudiobookEntity book = LibraryStore.Companion.getInstance(context)
                    .getDatabase().audiobookDao().book(bookId);
            String coverUrl = book != null ? book.getCoverUrl() : null;
            if (coverUrl == null) {
                coverUrl = "";
            }

            // Example: native-artwork: followed by 64 lowercase hex digits maps to that entry in
            // the artwork store. If the rest is shorter, uppercase or has other characters, the
            // method returns null and never tries the remote path.
            if (StringsKt.startsWith(coverUrl, "native-artwork:", false)) {
                String hash = StringsKt.removePrefix(coverUrl, "native-artwork:");
                if (!Companion.isValidHash(hash)) {
                    hash = null;
                }
                if (hash != null) {
                    return getArtworkCache().fileFor(hash, CacheMode.AUTO);
                }
                return null;
            }

            // Remote audiobook covers.
            if (audiobookPattern.containsMatchIn(coverUrl)) {
                // The pattern is anchored at the start and needs lowercase letters before
                // -audiobook:, so "abc-audiobook:7" matches but "ABC-audiobook:7" does not, nor
                // does the marker in mid-string.
                RemoteArtResolver resolver = RemoteArtResolver.Companion.getInstance(context);
                ArtworkRef ref = resolver.resolve(coverUrl);
                // A reference the resolver cannot map leaves the book without artwork.
                if (ref == null) {
                    return null;
                }
                // The second and third arguments keep their defaults. The lambda defers reading
                // the URL until the cache asks for it.
                return getAutoArtCache().obtain(ref.key(), () -> artworkSource(ref));
            }
        } catch (Exception ignored) {
            // Database, resolver and cache failures are all reported as absence, so none of them
            // surfaces from openFile.
            return null;
        }
        return null;
    }

    private static final String artworkSource(ArtworkRef ref) {
        // Runs the reference's URL supplier only when called and casts its result to String.
        return (String) ref.urlSupplier().invoke();
    }

    /**
     * Verify the caller is allowed to read artwork bytes.
     */
    private final boolean isCallerAllowed() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Checks run from cheapest to costliest: the provider's own process uid, then the uid rule
        // in CallerVerifier, then a package-level check whose positive results are cached.
        int callerUid = Binder.getCallingUid();
        if (callerUid == android.os.Process.myUid()) {
            return true;
        }
        if (CallerVerifier.INSTANCE.isUidAllowed(callerUid)) {
            return true;
        }
        String pkg = null;
        try {
            // getCallingPackage may throw for some calls, and both that and a null result end in
            // refusal.
            pkg = getCallingPackage();
        } catch (Exception ignored) {
        }
        if (pkg == null) {
            return false;
        }
        // Verdicts are cached per (uid, packageName).
        String cacheKey = callerUid + ":" + pkg;
        // Example: uid 10123 calling as package p gives the key "10123:p", and a later call with
        // the same pair returns true here without asking CallerVerifier again.
        if (Intrinsics.areEqual(callerCache.get(cacheKey), Boolean.TRUE)) {
            return true;
        }
        boolean allowed;
        try {
            allowed = CallerVerifier.INSTANCE.isTrustedCaller(context, callerUid, pkg, false);
        } catch (Exception ignored) {
            allowed = false;
        }
        // Only positive verdicts are stored, so a refused caller is checked afresh on every
        // request, and its first later success is cached then.
        if (allowed) {
            callerCache.put(cacheKey, Boolean.TRUE);
        }
        return allowed;
    }

    /**
     * Finds the track within the resolver's current scope and accepts it only if its origin is
     * "remote". It then fetches or reuses the artwork through the remote cache, keyed by artwork
     * URL and server id. Any failure, including a missing Context, yields null.
     */
    private final File remoteTrackArtFile(String trackId) {
        try {
            Context context = getContext();
            if (context == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            RemoteArtResolver resolver = RemoteArtResolver.Companion.getInstance(context);
            TrackEntity track = LibraryStore.Companion.getInstance(context).getDatabase().autoDao()
                    .findTrack(trackId, resolver.scopeId());
            if (track == null || !Intrinsics.areEqual(track.getOrigin(), "remote")) {
                return null;
            }
            String artworkUrl = resolver.artworkUrlFor(track);
            if (artworkUrl == null) {
                return null;
            }
            AutoArtCache cache = getAutoArtCache();
            String serverId = track.getServerId();
            // A track without a server id is cached under an empty server id, and the last
            // argument computes the source key only when the cache invokes it.
            return cache.obtainRemote(artworkUrl, serverId == null ? "" : serverId,
                    resolver.artworkRequestFor(track), () -> remoteSourceKey(resolver, track));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final String remoteSourceKey(RemoteArtResolver resolver, TrackEntity track) {
        // Asks the resolver for the track's source key.
        return resolver.sourceKeyFor(track);
    }

    /**
     * Read-only provider; writes are rejected.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Any well-formed URI is reported as image/jpeg without checking whether artwork exists or
        // what format the stored bytes have, and malformed URIs get null.
        if (Companion.parseHash(uri) == null && Companion.parseTrackId(uri) == null && Companion.parseBookId(uri) == null) {
            return null;
        }
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Returning null signals "no cursor" without inventing columns.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        throw new UnsupportedOperationException("read-only");
    }

    private final AutoArtCache getAutoArtCache() {
        return (AutoArtCache) autoArtCache.getValue();
    }

    private final ArtworkCache getArtworkCache() {
        return (ArtworkCache) artworkStore.getValue();
    }

    public static final class Companion {
        public final String buildAuthority(String packageName) {
            Intrinsics.checkNotNullParameter(packageName, "packageName");
            // Example: package "a.b" gives authority "a.b.art".
            return packageName + ".art";
        }

        public final Uri buildBookUri(String authority, String bookId) {
            Intrinsics.checkNotNullParameter(authority, "authority");
            Intrinsics.checkNotNullParameter(bookId, "bookId");
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath("b")
                    .appendPath(bookId)
                    .build();
            Intrinsics.checkNotNullExpressionValue(uri, "build(...)");
            return uri;
        }

        public final Uri buildHashUri(String authority, String hash) {
            Intrinsics.checkNotNullParameter(authority, "authority");
            Intrinsics.checkNotNullParameter(hash, "hash");
            // Same shape as buildBookUri with first segment h; parseHash rejects the result unless
            // the hash is 64 lowercase hex digits.
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath("h")
                    .appendPath(hash)
                    .build();
            Intrinsics.checkNotNullExpressionValue(uri, "build(...)");
            return uri;
        }

        public final Uri buildTrackUri(String authority, String trackId) {
            Intrinsics.checkNotNullParameter(authority, "authority");
            Intrinsics.checkNotNullParameter(trackId, "trackId");
            // Same shape as buildBookUri with first segment t.
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(authority)
                    .appendPath("t")
                    .appendPath(trackId)
                    .build();
            Intrinsics.checkNotNullExpressionValue(uri, "build(...)");
            return uri;
        }

        public final String parseBookId(Uri uri) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                return null;
            }
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !Intrinsics.areEqual(segments.get(0), "b")) {
                return null;
            }
            Object value = segments.get(1);
            String it = (String) value;
            Intrinsics.checkNotNull(it);
            // Length counts UTF-16 chars of the decoded segment: 1024 passes, 1025 and empty fail.
            boolean isValid = it.length() > 0 && it.length() <= 1024;
            if (!isValid) {
                value = null;
            }
            return (String) value;
        }

        public final String parseHash(Uri uri) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            // Same checks as parseBookId with first segment h, except that the value must be a
            // 64-character lowercase hex string.
            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                return null;
            }
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !Intrinsics.areEqual(segments.get(0), "h")) {
                return null;
            }
            Object value = segments.get(1);
            String it = (String) value;
            Intrinsics.checkNotNull(it);
            if (!isValidHash(it)) {
                value = null;
            }
            return (String) value;
        }

        public final String parseTrackId(Uri uri) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            // Mirrors parseBookId for the t segment, with the same 1 to 1024 length bound.
            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                return null;
            }
            List<String> segments = uri.getPathSegments();
            if (segments.size() != 2 || !Intrinsics.areEqual(segments.get(0), "t")) {
                return null;
            }
            Object value = segments.get(1);
            String it = (String) value;
            Intrinsics.checkNotNull(it);
            boolean isValid = it.length() > 0 && it.length() <= 1024;
            if (!isValid) {
                value = null;
            }
            return (String) value;
        }

        public final boolean isValidHash(String s) {
            Intrinsics.checkNotNullParameter(s, "s");
            // Regex.matches tests the whole string, so a 65-character or mixed-case value fails.
            return getHashPattern().matches(s);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Both caches are built on first use, after getContext has been set. Kotlin's default lazy
     * mode synchronizes creation, so concurrent binder calls share one instance.
     */
    private final Lazy<ArtworkCache> artworkStore = LazyKt.lazy(() -> createArtworkCache(this));
    private final Lazy<AutoArtCache> autoArtCache = LazyKt.lazy(() -> createAutoArtCache(this));
    // Per-(uid, packageName) cache of the trust verdict.
    private final ConcurrentHashMap callerCache = new ConcurrentHashMap<>();
    /**
     * Matched against the start of a book's coverUrl in localArtFile.
     */
    private static final Regex audiobookPattern = new Regex("^[a-z]+-audiobook:");
    public static final Companion Companion = new Companion(null);
    /**
     * Exactly 64 lowercase hex digits, the only form accepted for hashes from URIs and from
     * native-artwork covers.
     */
    private static final Regex hashPattern = new Regex("^[0-9a-f]{64}$");

    /**
     * The store lives in files/artwork, which the system does not clear the way it may clear the
     * cache directory. If the Context is missing, the exception escapes through the lazy getter,
     * and on the hash path of openFile nothing catches it.
     */
    private static final ArtworkCache createArtworkCache(NpodArtProvider provider) {
        Object companion = ArtworkCache.Companion;
        Context context = provider.getContext();
        if (context == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "artwork");
        return new ArtworkCache(file);
    }

    private static final AutoArtCache createAutoArtCache(NpodArtProvider provider) {
        Object companion = AutoArtCache.Companion;
        Context context = provider.getContext();
        if (context == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        File cacheDir = context.getCacheDir();
        // Remote artwork is kept under the cache directory, in auto_remote_art.
        File file = new File(cacheDir, "auto_remote_art");
        return new AutoArtCache(file);
    }

    public static final Regex getHashPattern() {
        return hashPattern;
    }
}
