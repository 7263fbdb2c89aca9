/*
 * Lists two tab choices, ROOM and PEOPLE, in that declaration order.
 */
package app.solsavio.mobile.ui

enum class RoomTab { ROOM, PEOPLE }
