/*
 * Announcement holding an id plus date, title and body, each in fa and en.
 */
package app.solsavio.mobile.net

data class Announcement(
    val id: String,
    val date: LocalizedText,
    val title: LocalizedText,
    val body: LocalizedText,
)
