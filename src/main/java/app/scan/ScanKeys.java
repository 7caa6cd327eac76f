/*
 * Builds per-volume state keys by prefixing the volume id; for example, fingerprintKey("v1") gives
 * "scan_ms_fp:v1" and countKey("v1") gives "scan_ms_count:v1".
 */
package app.scan;

/**
 * keys for per-volume scan state.
 */
public final class ScanKeys {

    public static final ScanKeys INSTANCE = new ScanKeys();

    private ScanKeys() {
    }

    public final String fingerprintKey(String volumeId) {
        return "scan_ms_fp:" + volumeId;
    }

    public final String countKey(String volumeId) {
        return "scan_ms_count:" + volumeId;
    }
}
