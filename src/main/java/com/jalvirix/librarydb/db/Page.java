package com.jalvirix.librarydb.db;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * One page of items with the total count and the revision it was read at. Equality covers all
 * three, so the same items at another revision are not equal.
 */
public final class Page {
    private final List items;
    private final int total;
    private final long revision;

    public Page(List items, int total, long revision) {
        this.items = items;
        this.total = total;
        this.revision = revision;
    }

    public final List getItems() {
        return this.items;
    }

    public final int getTotal() {
        return this.total;
    }

    public final long getRevision() {
        return this.revision;
    }

    public final Page copy(List items, int total, long revision) {
        return new Page(items, total, revision);
    }

    /**
     * Each mask bit keeps the current value: 1 keeps items, 2 keeps total, 4 keeps revision. For
     * example, mask 5 keeps items and revision and takes the given total. The last parameter is
     * unused.
     */
    public static Page copy$default(Page page, List list, int total, long revision, int mask, Object object) {
        if ((mask & 1) != 0) {
            list = page.items;
        }
        if ((mask & 2) != 0) {
            total = page.total;
        }
        if ((mask & 4) != 0) {
            revision = page.revision;
        }
        return page.copy(list, total, revision);
    }

    public String toString() {
        List list = this.items;
        int total = this.total;
        long revision = this.revision;
        return "Page(items=" + list + ", total=" + total + ", revision=" + revision + ")";
    }

    public int hashCode() {
        // items must be non-null here, although equals compares it null-safely.
        return (((this.items.hashCode() * 31) + Integer.hashCode(this.total)) * 31) + Long.hashCode(this.revision);
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Page)) {
            return false;
        }
        Page page = (Page) object;
        if (!Intrinsics.areEqual(this.items, page.items)) {
            return false;
        }
        if (this.total != page.total) {
            return false;
        }
        return this.revision == page.revision;
    }
}
