/*
 * Reports a television or car device when either the current UI mode type or the matching system
 * feature says so; one of the two is enough.
 */
package lyrics

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** The kinds of device automatic lookups stay off on. */
object DeviceFlags {
    fun isTelevision(context: Context): Boolean =
        uiMode(context) == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun isAutomotive(context: Context): Boolean =
        uiMode(context) == Configuration.UI_MODE_TYPE_CAR ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

    /**
     * Without the UI mode service the type is undefined, so only the feature check decides.
     */
    private fun uiMode(context: Context): Int =
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED
}
