package app.scan;

/**
 * Declaration order sets ordinal() and values(), and entries is built from values().
 */
public enum FileSource {
    MEDIASTORE,
    FOLDER;

    private static final n8.a_2 entries = n8.b_2.a(values());
}
