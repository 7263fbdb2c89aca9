/*
 * RoomRules holds four boolean room flags and converts them to and from JSON objects. Both
 * directions use the same keys, so toJson output read back through fromJson gives equal rules.
 */
package app.solsavio.mobile.net

import org.json.JSONObject

/**
 * Room rules, serialised to and from JSON.
 */
data class RoomRules(
    val everyoneControls: Boolean = true,
    val requireReady: Boolean = true,
    val pauseOnBuffer: Boolean = true,
    val followSlowest: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("everyoneControls", everyoneControls)
        .put("requireReady", requireReady)
        .put("pauseOnBuffer", pauseOnBuffer)
        .put("followSlowest", followSlowest)

    companion object {
        fun fromJson(o: JSONObject?): RoomRules {
            // A null object yields all defaults, and each missing key falls back to the same
            // default as the constructor.
            o ?: return RoomRules()
            return RoomRules(
                o.optBoolean("everyoneControls", true),
                o.optBoolean("requireReady", true),
                o.optBoolean("pauseOnBuffer", true),
                o.optBoolean("followSlowest", false),
            )
        }
    }
}
