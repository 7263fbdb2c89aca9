/*
 * Undoes immersive fullscreen when the hosting DisposableEffect ends: dispose shows the system
 * bars again through the given insets controller and sets the activity's orientation to
 * sensor-driven landscape or portrait, as chosen by wasLandscape.
 */
package app.solsavio.mobile.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ImmersiveRestoreDisposable(
    private val controller: WindowInsetsControllerCompat,
    private val activity: Activity,
    private val wasLandscape: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // The systemBars type covers the status and navigation bars together.
        controller.show(WindowInsetsCompat.Type.systemBars())
        // Restore the orientation (landscape vs portrait) from before the
        // immersive mode was entered.
        activity.requestedOrientation =
            if (wasLandscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
}
