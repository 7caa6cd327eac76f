package app.tags;

/**
 * The tag set read from one file, carried by app.scan.ScanResult. Its fields are not read yet:
 * nothing in the project calls a member of it.
 */
public final class ScanTags {
}
