/*
 * Names the two places a discovered file's record can come from.
 */
package app.scan;

public enum FileSource {
    MEDIASTORE,
    FOLDER;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
