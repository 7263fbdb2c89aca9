/*
 * States of a gate check; GateLoop retries sooner after OFFLINE.
 */
package app.solsavio.mobile.net

enum class GateReason { CHECKING, OK, OFFLINE, DISABLED, UPDATE_REQUIRED }
