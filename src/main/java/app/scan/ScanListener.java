/*
 * Implementers must handle onProgress, while onDone defaults to doing nothing.
 */
package app.scan;

/**
 * progress listener.
 */
public interface ScanListener {
    default void onDone(ScanSummary s) {
    }

    void onProgress(ScanProgress p);
}
