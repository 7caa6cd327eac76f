package art;

import kotlin.jvm.functions.Function0;

/**
 * A piece of remote artwork: the key it is cached under and a supplier of the URL to fetch it
 * from, read only when the cache has no copy yet.
 */
public record ArtworkRef(String key, Function0<String> urlSupplier) {
}
