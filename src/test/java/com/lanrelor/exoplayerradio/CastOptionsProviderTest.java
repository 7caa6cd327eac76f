/*
 * Does what the cast framework does: reads the options provider class name from the application's
 * meta-data and builds it with its no-argument constructor. It then checks the receiver
 * application id and that there are no additional session providers.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {
    @Test
    public void theProviderNamedInTheManifestHandsTheFrameworkItsOptions() throws Exception {
        // as the cast framework does: read the class name from the application's meta-data and instantiate it
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // The named class needs a no-argument constructor, and the meta-data key has to be
        // present, or this line throws.
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();

        CastOptions options = provider.getCastOptions(app);
        // The receiver id is compared with the literal "CAST_APP_ID".
        assertEquals("CAST_APP_ID", options.getReceiverApplicationId());
        assertNull(provider.getAdditionalSessionProviders(app));
    }
}
