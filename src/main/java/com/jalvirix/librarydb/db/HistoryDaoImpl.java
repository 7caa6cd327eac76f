/*
 * Concrete ScanDbBase built around a RoomDatabase, which it keeps in a final field. Its companion
 * reports the type converters the class needs.
 */
package com.jalvirix.librarydb.db;

import androidx.room.RoomDatabase;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HistoryDaoImpl extends ScanDbBase {
    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    private final RoomDatabase __db;

    public HistoryDaoImpl(RoomDatabase __db) {
        super();
        Intrinsics.checkNotNullParameter(__db, "__db");
        this.__db = __db;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Always an empty list, so no type converters have to be registered for this class.
         */
        public final List<kotlin.reflect.KClass<?>> getRequiredConverters() {
            return CollectionsKt.emptyList();
        }
    }
}
