package app.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import com.android.providers.media.RowsMediaProvider;
import com.lanrelor.exoplayerradio.TestKeyStore;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device gives the app at process start, set up before MainActivity starts: the app's own
 * (default) process on a validated network, so WorkManager runs the app's work; an AndroidKeyStore;
 * the MediaStore, holding the rows of the file -Dmedia names (none without it); and the manifest's
 * androidx.startup initializers.
 */
public final class HostEnvironment {
    private HostEnvironment() {
    }

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The process Robolectric names after the package is the app's default one, as on a device.
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        TestKeyStore.install();
        String media = System.getProperty("media");
        ContentProviderController.of(new RowsMediaProvider(media == null ? null : new File(media))).create("media");
        // A new process starts its initializers afresh.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "app.music.androidx-startup");
    }
}
