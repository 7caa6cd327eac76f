package app.music;

import android.content.ContentResolver;
import android.net.Uri;
import java.io.FileNotFoundException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/** Opens a URI as Android does: a content URI that no provider serves, or one with no scheme, has no provider. */
@Implements(ContentResolver.class)
public class ServedContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        String scheme = uri.getScheme();
        boolean served = "file".equals(scheme) || "android.resource".equals(scheme)
            || "content".equals(scheme) && uri.getAuthority() != null && getProvider(uri) != null;
        if (!served) throw new FileNotFoundException("No content provider: " + uri);
        return super.openInputStream(uri);
    }
}
