@file:JvmName("ClockSyncKt")

package app.solsavio.mobile.sync

// Time-offset sampler settings: the best-of window, the samples needed before the
// offset is trusted, and the largest offset step per sample once it is.
internal const val WINDOW_MS = 10_000L
/**
 * Below this count the offset follows the best sample, but ready stays false.
 */
internal const val MIN_SAMPLES = 3
internal const val MAX_STEP_MS = 40.0
