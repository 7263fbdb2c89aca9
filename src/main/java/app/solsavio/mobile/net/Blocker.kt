/*
 * Internal record of an id, name and reason, visible only inside the module.
 */
package app.solsavio.mobile.net

internal data class Blocker(val id: String, val name: String, val reason: String)
