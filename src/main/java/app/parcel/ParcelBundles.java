/*
 * Carries VersionedParcelable values through Bundles by wrapping each in a ParcelImpl and nesting
 * that wrapper in a child Bundle under a fixed inner key. writeToBundle and readFromBundle are the
 * matching pair, and readFromBundle turns missing entries and runtime failures into null.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public abstract class ParcelBundles {
    public static Parcelable toParcelable(VersionedParcelable parcelable) {
        return new ParcelImpl(parcelable);
    }

    /**
     * A null argument also fails the instanceof check, so it throws as well.
     */
    public static VersionedParcelable fromParcel(Parcelable parcelable) {
        if (!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        }

        return ((ParcelImpl) parcelable).getVersionedParcel();
    }

    private static final String KEY = "a";

    public static void writeToBundle(Bundle bundle, String key, VersionedParcelable value) {
        // A null value writes nothing, so a later read of that key returns null, as for a missing
        // entry.
        if (value == null) {
            return;
        }

        Bundle out = new Bundle();
        Parcelable parcel = toParcelable(value);
        out.putParcelable(KEY, parcel);
        bundle.putParcelable(key, out);
    }

    public static VersionedParcelable readFromBundle(Bundle bundle, String key) {
        try {
            Bundle in = bundle.getParcelable(key);
            if (in == null) {
                return null;
            }

            // The class loader is set on the inner Bundle so that ParcelImpl can be recreated when
            // it is unparceled.
            in.setClassLoader(ParcelBundles.class.getClassLoader());
            Parcelable parcel = in.getParcelable(KEY);
            return fromParcel(parcel);
        } catch (RuntimeException runtimeException) {
            return null;
        }
    }
}
