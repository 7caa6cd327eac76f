package app.scan;

import kotlin.jvm.internal.Intrinsics;

/**
 * Name helpers of the library scan. {@link #helpers} gives a track its title from the file name
 * when the index has none.
 */
public final class LibraryScanner {
    public static final Helpers helpers = new Helpers();

    private LibraryScanner() {
    }

    public static final class Helpers {
        private Helpers() {
        }

        /**
         * The file name without its folder and extension, trimmed: "01 Intro.flac" gives
         * "01 Intro". A name that would come out empty (".flac") is returned as it is.
         */
        public final String titleOf(String fileName) {
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            String name = fileName.substring(fileName.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            String title = (dot > 0 ? name.substring(0, dot) : name).trim();
            return title.isEmpty() ? fileName : title;
        }
    }
}
