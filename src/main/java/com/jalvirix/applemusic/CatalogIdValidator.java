package com.jalvirix.applemusic;

/** The player's catalog-id check; the rule itself is IdWindowing.isValidId. */
public final class CatalogIdValidator {
    public static final CatalogIdValidator INSTANCE = new CatalogIdValidator();

    private CatalogIdValidator() {
    }

    public final boolean isValid(String id, boolean allowLong) {
        return IdWindowing.INSTANCE.isValidId(id, allowLong);
    }
}
