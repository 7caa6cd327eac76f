/*
 * Decides whether a calling app, given by uid and package name, is accepted, in two stages.
 * gatherFacts asks PackageManager whether the uid owns the package, whether the package has system
 * flags, whether it shares a signing certificate with the platform package or (for listed names) a
 * reference package, and whether any SHA-256 certificate digest is in a per-package pin set.
 * isTrustedFacts then applies an ordered list of rules to that CallerFacts snapshot, and
 * isTrustedCaller runs both stages in sequence. Each PackageManager failure is caught and becomes
 * false or an empty list, so an unknown package only produces false flags. Separately, a
 * concurrent uid set is filled by allowUid and queried by isUidAllowed.
 */
package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CallerVerifier {

    /**
     * Single shared instance; the private constructor keeps it the only one, and every lookup
     * table below is static.
     */
    public static final CallerVerifier INSTANCE = new CallerVerifier();
    /**
     * Package names for which a system flag or a reference-package signature match is enough in
     * isTrustedFacts; membership also gates the googleSigned check in gatherFacts.
     */
    private static final Set<String> trustedSystemPackages = SetsKt.setOf(new String[]{"com.google.android.projection.gearhead", "com.google.android.googlequicksearchbox", "com.google.android.carassistant", "com.google.android.apps.automotive.media", "com.google.android.wearable.app", "com.google.android.autosimulator", "com.android.systemui", "com.android.bluetooth"});
    // SHA-256 digests of the signing certificates accepted per package.
    private static final Map<String, Set<String>> trustedCertHashes = MapsKt.mapOf(TuplesKt.to("com.google.android.projection.gearhead", SetsKt.setOf(new String[]{"1975b2f17177bc89a5dff31f9e64a6cae281a53dc1d1d59b1d147fe1c82afa00", "70811a3eacfd2e83e18da9bfede52df16ce91f2e69a44d21f18ab66991130771", "fdb00c43dbde8b51cb312aa81d3b5fa17713adb94b28f598d77f8eb89daceedf", "1ca8dcc0bed3cbd872d2cb791200c0292ca9975768a82d676b8b424fb65b5295"})));

    /**
     * Concurrent key set, so allowUid and isUidAllowed may be called from different threads
     * without extra locking; entries are only ever added.
     */
    private static final Set<Integer> allowedUids = ConcurrentHashMap.newKeySet();

    private CallerVerifier() {
    }


    /**
     * Returns one lowercase hex SHA-256 string per certificate. With several signers it hashes the
     * current APK signers; otherwise it hashes the signing certificate history, so a pinned digest
     * of an earlier, rotated certificate still matches. Any exception, such as an unknown package,
     * yields an empty list, which gatherFacts reads as no pin match.
     */
    private final List<String> signatureDigests(PackageManager pm, String pkg) {
        try {
            // 134217728 = PackageManager.GET_SIGNING_CERTIFICATES
            SigningInfo info = pm.getPackageInfo(pkg, 134217728).signingInfo;
            // A package with no signing info gives an empty array rather than a null, so the loop
            // simply runs zero times.
            Signature[] sigs = info == null ? new Signature[0] : info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
            Signature[] it = sigs;
            Signature[] signatureArr = it == null ? new Signature[0] : it;
            List dest = new ArrayList(signatureArr.length);
            int length = signatureArr.length;
            for (int i = 0; i < length; i++) {
                Signature item = signatureArr[i];
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(item.toByteArray());
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                // Empty separator, prefix and postfix with limit -1 (no truncation) turn 32 digest
                // bytes into 64 hex characters, the same form as the pinned strings.
                dest.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", b -> hexByte(b)));
            }
            return dest;
        } catch (Exception e) {
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Formats one byte as two lowercase hex digits; the formatter treats a Byte as unsigned for
     * %x, so (byte) -85 gives "ab" and 5 gives "05".
     */
    private static final CharSequence hexByte(byte b) {
        String s = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    /**
     * checkSignatures returns 0 only when both packages have matching signing certificates; any
     * other result, including codes for an unknown package, and any exception count as no match.
     */
    private static final boolean signaturesMatch(PackageManager pm, String pkg, String ref) {
        try {
            int result = pm.checkSignatures(pkg, ref);
            if (result != 0) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @NotNull
    public final CallerFacts gatherFacts(@NotNull Context context, int uid, @NotNull String packageName, boolean mediaTrusted) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        PackageManager pm = context.getPackageManager();
        boolean packageMatchesUid = false;
        try {
            // getPackagesForUid returns null for an unknown uid and can list several packages for
            // a shared uid; only exact membership sets the flag.
            String[] packagesForUid = pm.getPackagesForUid(uid);
            if (packagesForUid != null && ArraysKt.contains(packagesForUid, packageName)) {
                packageMatchesUid = true;
            }
        } catch (Exception e) {
        }
        boolean systemApp = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // 129 = FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
            if (info != null && (info.flags & 129) != 0) {
                systemApp = true;
            }
        } catch (Exception e2) {
        }
        // The process's own uid is recorded so isTrustedFacts can accept calls from this app
        // itself.
        int myUid = android.os.Process.myUid();
        boolean platformSigned = false;
        boolean googleSigned = false;
        // "android" is the platform package, so a match means the caller is signed with the
        // platform certificate.
        if (packageMatchesUid && signaturesMatch(pm, packageName, "android")) {
            platformSigned = true;
        }
        if (packageMatchesUid && trustedSystemPackages.contains(packageName) && signaturesMatch(pm, packageName, "com.google.android.gms")) {
            googleSigned = true;
        }
        boolean pinnedCert = false;
        if (packageMatchesUid) {
            // Only packages with a pin entry get digests computed; for others pinnedCert stays
            // false without any hashing.
            Set<String> expected = trustedCertHashes.get(packageName);
            if (expected != null) {
                List<String> digests = signatureDigests(pm, packageName);
                if (digests.isEmpty()) {
                    pinnedCert = false;
                } else {
                    // Scans digests in order and stops at the first one found in the pin set; if
                    // none match, pinnedCert ends false.
                    Iterator<String> iterator = digests.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            pinnedCert = false;
                            break;
                        }
                        String digest = iterator.next();
                        if (expected.contains(digest)) {
                            pinnedCert = true;
                            break;
                        }
                    }
                }
            }
        }
        return new CallerFacts(uid, myUid, packageName, packageMatchesUid, systemApp, platformSigned, googleSigned, mediaTrusted, pinnedCert);
    }

    /**
     * Convenience wrapper, equivalent to isTrustedFacts(gatherFacts(...)) with the same arguments.
     */
    public final boolean isTrustedCaller(@NotNull Context context, int uid, @NotNull String packageName, boolean mediaTrusted) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        CallerFacts facts = gatherFacts(context, uid, packageName, mediaTrusted);
        boolean trustedFacts = isTrustedFacts(facts);
        return trustedFacts;
    }

    /**
     * Rules are checked in order and the first one that fires decides. Own uid, root and system
     * uid pass before the package check. After that the uid must own the package, and then a
     * platform signature, a listed package with a system flag or reference signature, a pinned
     * certificate, or mediaTrusted is enough. For example, uid 10123 claiming a listed package it
     * owns with FLAG_SYSTEM set returns true at the listed-package rule; if it does not own the
     * package, false is returned even with mediaTrusted.
     */
    public final boolean isTrustedFacts(@NotNull CallerFacts f) {
        Intrinsics.checkNotNullParameter(f, "f");
        if (f.getUid() == f.getMyUid()) return true;
        // uid 0 is root, 1000 is the system uid
        if (f.getUid() == 0 || f.getUid() == 1000) return true;
        if (!f.getPackageMatchesUid()) return false;
        if (f.getPlatformSigned()) return true;
        if (trustedSystemPackages.contains(f.getPackageName()) && (f.isSystemApp() || f.getGoogleSigned())) return true;
        if (f.getPinnedCert() && trustedCertHashes.containsKey(f.getPackageName())) return true;
        // mediaTrusted is only reached after the uid-ownership check, so on its own it cannot
        // accept a mismatched package.
        if (f.getMediaTrusted()) return true;
        return false;
    }

    public final void allowUid(int uid) {
        allowedUids.add(Integer.valueOf(uid));
    }

    public final boolean isUidAllowed(int uid) {
        return allowedUids.contains(Integer.valueOf(uid));
    }


    /**
     * Immutable snapshot of the checks gathered for one caller. equals and hashCode both cover all
     * nine fields in the same order, so two snapshots are equal only when every value matches.
     */
    public static final class CallerFacts {
        private final int uid;
        private final int myUid;
        @NotNull
        private final String packageName;
        private final boolean packageMatchesUid;
        private final boolean systemApp;
        private final boolean platformSigned;
        private final boolean googleSigned;
        private final boolean mediaTrusted;
        private final boolean pinnedCert;

        public CallerFacts(int uid, int myUid, @NotNull String packageName, boolean packageMatchesUid, boolean systemApp, boolean platformSigned, boolean googleSigned, boolean mediaTrusted, boolean pinnedCert) {
            Intrinsics.checkNotNullParameter(packageName, "packageName");
            this.uid = uid;
            this.myUid = myUid;
            this.packageName = packageName;
            this.packageMatchesUid = packageMatchesUid;
            this.systemApp = systemApp;
            this.platformSigned = platformSigned;
            this.googleSigned = googleSigned;
            this.mediaTrusted = mediaTrusted;
            this.pinnedCert = pinnedCert;
        }

        public final int getUid() {
            return this.uid;
        }

        public final int getMyUid() {
            return this.myUid;
        }

        @NotNull
        public final String getPackageName() {
            return this.packageName;
        }

        public final boolean getPackageMatchesUid() {
            return this.packageMatchesUid;
        }

        public final boolean isSystemApp() {
            return this.systemApp;
        }

        public final boolean getPlatformSigned() {
            return this.platformSigned;
        }

        public final boolean getGoogleSigned() {
            return this.googleSigned;
        }

        public final boolean getMediaTrusted() {
            return this.mediaTrusted;
        }

        public final boolean getPinnedCert() {
            return this.pinnedCert;
        }

        @NotNull
        public String toString() {
            return "Facts(uid=" + this.uid + ", myUid=" + this.myUid + ", packageName=" + this.packageName + ", packageMatchesUid=" + this.packageMatchesUid + ", isSystemApp=" + this.systemApp + ", platformSigned=" + this.platformSigned + ", googleSigned=" + this.googleSigned + ", mediaTrusted=" + this.mediaTrusted + ", pinnedCert=" + this.pinnedCert + ')';
        }

        public int hashCode() {
            int result = Integer.hashCode(this.uid);
            // Standard 31-multiplier hash folded over the fields in declaration order, consistent
            // with equals; integer overflow simply wraps.
            return (((((((((((((((result * 31) + Integer.hashCode(this.myUid)) * 31) + this.packageName.hashCode()) * 31) + Boolean.hashCode(this.packageMatchesUid)) * 31) + Boolean.hashCode(this.systemApp)) * 31) + Boolean.hashCode(this.platformSigned)) * 31) + Boolean.hashCode(this.googleSigned)) * 31) + Boolean.hashCode(this.mediaTrusted)) * 31) + Boolean.hashCode(this.pinnedCert);
        }

        public boolean equals(@Nullable Object other) {
            if (this == other) return true;
            if (!(other instanceof CallerFacts)) return false;
            CallerFacts callerFacts = (CallerFacts) other;
            if (this.uid != callerFacts.uid) return false;
            if (this.myUid != callerFacts.myUid) return false;
            if (!Intrinsics.areEqual(this.packageName, callerFacts.packageName)) return false;
            if (this.packageMatchesUid != callerFacts.packageMatchesUid) return false;
            if (this.systemApp != callerFacts.systemApp) return false;
            if (this.platformSigned != callerFacts.platformSigned) return false;
            if (this.googleSigned != callerFacts.googleSigned) return false;
            if (this.mediaTrusted != callerFacts.mediaTrusted) return false;
            if (this.pinnedCert != callerFacts.pinnedCert) return false;
            return true;
        }
    }
}
