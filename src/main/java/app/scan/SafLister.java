package app.scan;

import java.util.Set;

/**
 * the listing seam: lists the files of a library root.
 */
public interface SafLister {
    /**
     * Returns one SafListing per call; its complete flag says whether every file was listed.
     */
    SafListing list(LibraryRef v, SafOptions opt, Set<String> seen, kotlin.jvm.functions.Function0<Boolean> cancelled);
}
