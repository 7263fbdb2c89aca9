/*
 * Clears the window's keep-screen-on flag when the owning disposable effect is disposed; a null
 * window is skipped.
 */
package app.solsavio.mobile.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
