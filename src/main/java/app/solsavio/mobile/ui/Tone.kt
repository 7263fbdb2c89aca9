/*
 * Nine tones that classify each chat event a toast shows.
 */
package app.solsavio.mobile.ui

enum class Tone { SAY, INFO, JOIN, LEAVE, MOVE, WAIT, GOOD, WARN, BAD }
