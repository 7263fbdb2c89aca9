package app.solsavio.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Inactive path: do nothing, but still produce a real [DisposableEffectResult]
 * so the hosting `DisposableEffect` is well-formed.
 */
internal class ImmersiveNoopDisposable : DisposableEffectResult {
    /**
     * Empty on purpose: the inactive path changed nothing, so there is nothing to undo.
     */
    override fun dispose() {}
}
