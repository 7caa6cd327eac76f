package app.scan;

/**
 * The format seam: reads codec, container and PCM layout of one audio file.
 */
public interface MediaProbe {
    /**
     * [uri] content:// URI; [name] file name, whose extension picks the parser; [mimeFallback]
     * the MIME type kept when nothing could be read.
     */
    TrackInfo probe(String uri, String name, String mimeFallback);
}
