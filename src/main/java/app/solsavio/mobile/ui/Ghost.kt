/*
 * Holds an id, a name and a time in seconds.
 */
package app.solsavio.mobile.ui

data class Ghost(val id: String, val name: String, val timeSec: Double)
