package app.scan;

/**
 * Immutable holder of scan collaborators. The getters return the same instances the constructor
 * received.
 */
public final class ScanConfig {
    private final u8.p_2 afterLibrary;
    private final u8.a_2 hasAudioPermission;
    private final u8.l_2 hasTreeGrant;
    private final MediaStoreQuery mediaStore;
    private final boolean preferSaf;
    private final MediaProbe probe;
    private final u8.p_2 safExists;
    private final SafLister saf;
    private final u8.p_2 safUriFor;
    private final VolumeLister volumes;

    /**
     * safUriFor, afterLibrary and safExists share one type, so swapping their positions still
     * compiles. preferSaf is the only argument not passed to a check. mediaProbe is stored as
     * probe.
     */
    public ScanConfig(
            VolumeLister volumes, MediaStoreQuery mediaStore, SafLister saf, MediaProbe mediaProbe,
            u8.a_2 hasAudioPermission, u8.l_2 hasTreeGrant, u8.p_2 safUriFor,
            boolean preferSaf, u8.p_2 afterLibrary, u8.p_2 safExists) {
        v8.l_2.g(volumes, "volumes");
        v8.l_2.g(mediaStore, "mediaStore");
        v8.l_2.g(saf, "saf");
        v8.l_2.g(mediaProbe, "probe");
        v8.l_2.g(hasAudioPermission, "hasAudioPermission");
        v8.l_2.g(hasTreeGrant, "hasTreeGrant");
        v8.l_2.g(safUriFor, "safUriFor");
        v8.l_2.g(afterLibrary, "afterLibrary");
        v8.l_2.g(safExists, "safExists");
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

    public final u8.p_2 getAfterLibrary() {
        return this.afterLibrary;
    }

    public final u8.a_2 getHasAudioPermission() {
        return this.hasAudioPermission;
    }

    public final u8.l_2 getHasTreeGrant() {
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

    public final u8.p_2 getSafExists() {
        return this.safExists;
    }

    public final u8.p_2 getSafUriFor() {
        return this.safUriFor;
    }

    public final boolean isPreferSaf() {
        return this.preferSaf;
    }

    public final VolumeLister getVolumes() {
        return this.volumes;
    }
}
