/*
 * Corrector states the sync engine reports with each SyncAction.
 */
package app.solsavio.mobile.sync

/**
 * SLOWING means the viewer is ahead of the host, and CATCHING_UP means it is behind.
 */
enum class Correcting { IDLE, LOCKED, SLOWING, CATCHING_UP, SEEK, BUFFERING }
