/*
 * Bundles what a scan needs into one immutable holder: a volume lister, a media-store query, a
 * document-tree lister, a media probe, several callback functions and one preference flag. The
 * callbacks are Kotlin function objects of fixed arity: hasAudioPermission takes no argument,
 * hasTreeGrant takes one, and safUriFor, afterLibrary and safExists take two each. Nothing here
 * invokes them; the class only stores and returns them.
 */
package app.scan;

public final class ScanConfig {
    private final kotlin.jvm.functions.Function2 afterLibrary;
    private final kotlin.jvm.functions.Function0 hasAudioPermission;
    private final kotlin.jvm.functions.Function1 hasTreeGrant;
    private final MediaStoreQuery mediaStore;
    /**
     * The only setting that is a plain value rather than a collaborator or callback.
     */
    private final boolean preferSaf;
    private final MediaProbe probe;
    private final kotlin.jvm.functions.Function2 safExists;
    private final SafLister saf;
    private final kotlin.jvm.functions.Function2 safUriFor;
    private final VolumeLister volumes;

    /**
     * Every reference argument is checked for null, so a ScanConfig never holds a missing
     * collaborator or callback. A null mediaProbe is reported under the name probe.
     */
    public ScanConfig(
            VolumeLister volumes, MediaStoreQuery mediaStore, SafLister saf, MediaProbe mediaProbe,
            kotlin.jvm.functions.Function0 hasAudioPermission, kotlin.jvm.functions.Function1 hasTreeGrant, kotlin.jvm.functions.Function2 safUriFor,
            boolean preferSaf, kotlin.jvm.functions.Function2 afterLibrary, kotlin.jvm.functions.Function2 safExists) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(volumes, "volumes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaStore, "mediaStore");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(saf, "saf");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mediaProbe, "probe");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hasAudioPermission, "hasAudioPermission");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hasTreeGrant, "hasTreeGrant");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(safUriFor, "safUriFor");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(afterLibrary, "afterLibrary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(safExists, "safExists");
        this.volumes = volumes;
        this.mediaStore = mediaStore;
        this.saf = saf;
        this.probe = mediaProbe;
        this.hasAudioPermission = hasAudioPermission;
        this.hasTreeGrant = hasTreeGrant;
        this.safUriFor = safUriFor;
        this.preferSaf = preferSaf;
        this.afterLibrary = afterLibrary;
        this.safExists = safExists;
    }

    public final kotlin.jvm.functions.Function2 getAfterLibrary() {
        return this.afterLibrary;
    }

    /**
     * Returns the raw Function0, so its result is untyped here and callers must cast whatever
     * invoke returns.
     */
    public final kotlin.jvm.functions.Function0 getHasAudioPermission() {
        return this.hasAudioPermission;
    }

    public final kotlin.jvm.functions.Function1 getHasTreeGrant() {
        return this.hasTreeGrant;
    }

    public final MediaStoreQuery getMediaStore() {
        return this.mediaStore;
    }

    public final MediaProbe getProbe() {
        return this.probe;
    }

    public final SafLister getSaf() {
        return this.saf;
    }

    public final kotlin.jvm.functions.Function2 getSafExists() {
        return this.safExists;
    }

    public final kotlin.jvm.functions.Function2 getSafUriFor() {
        return this.safUriFor;
    }

    public final boolean isPreferSaf() {
        return this.preferSaf;
    }

    public final VolumeLister getVolumes() {
        return this.volumes;
    }
}
