/*
 * Fetches a remote JSON config over HTTP and turns it into a GateResult that says whether this app
 * build may run. checkGate drives the flow: each attempt calls fetchConfig on the IO dispatcher,
 * reads the announcements with parseAnnouncements, then reads the optional "android" section.
 * Inside that section, "enabled" is checked first and then "minVersion" through compareVersions.
 */
package app.solsavio.mobile.net

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * The system property is read once, when the file is first loaded.
 */
private val CONFIG_URL = System.getProperty("cnor.configUrl") ?: "https://remote-config.example/remote-config.json"
private const val FETCH_TIMEOUT_MS = 10_000L
internal const val RETRY_INTERVAL_MS = 8_000L
internal const val CHECK_INTERVAL_MS = 20 * 60_000L

/**
 * One shared client is used for every fetch, so each attempt's connect and read steps are each
 * capped at FETCH_TIMEOUT_MS.
 */
private val client = OkHttpClient.Builder()
    .connectTimeout(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    .readTimeout(FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    .build()

/** A localized note is `{fa,en}` or a plain string. */
private fun localized(v: Any?): LocalizedText = when (v) {
    is JSONObject -> LocalizedText(v.optString("fa", ""), v.optString("en", ""))
    is String -> LocalizedText(v, v)
    else -> LocalizedText("", "")
}

/** Positive if a>b, negative if a<b, 0 if equal (numeric, non-numeric = 0). */
private fun compareVersions(a: String, b: String): Int {
    val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
    val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
    // Missing parts count as 0, so "1.2" equals "1.2.0". For "1.10" against "1.9", [1,10] and
    // [1,9] differ first at index 1, which gives 10 - 9 = 1.
    val n = maxOf(pa.size, pb.size)
    for (i in 0 until n) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // Only the sign of the result is meaningful, since the value is the raw difference of the
        // first unequal part.
        if (x != y) return x - y
    }
    return 0
}

/**
 * execute() blocks, so the call is moved onto Dispatchers.IO.
 */
private suspend fun fetchConfig(): JSONObject = withContext(Dispatchers.IO) {
    // cache-bust
    val url = "$CONFIG_URL?t=${System.currentTimeMillis()}"
    client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP_${resp.code}")
        // A body that is not valid JSON throws here, and checkGate treats that as a failed
        // attempt.
        JSONObject(resp.body?.string() ?: throw IOException("EMPTY_BODY"))
    }
}

/**
 * A missing "announcements" array gives an empty list. Any entry that is not an object throws,
 * which fails the whole attempt.
 */
private fun parseAnnouncements(cfg: JSONObject): List<Announcement> {
    val arr = cfg.optJSONArray("announcements") ?: JSONArray()
    return (0 until arr.length()).map { i ->
        val a = arr.getJSONObject(i)
        Announcement(
            id = a.optString("id", i.toString()),
            date = localized(a.opt("date")),
            title = localized(a.opt("title")),
            body = localized(a.opt("body")),
        )
    }
}

suspend fun checkGate(
    currentVersion: String,
    retries: Int = 2,
    retryDelayMs: Long = 1200L,
): GateResult {
    // Makes retries + 1 attempts; any other exception, including a bad HTTP status, timeout or
    // malformed JSON, just moves on to the next. With defaults: 3 fetches and two 1200 ms waits, then
    // OFFLINE.
    for (attempt in 0..retries) {
        try {
            val cfg = fetchConfig()
            val announcements = parseAnnouncements(cfg)
            // A config with no "android" section passes the gate and still shows its
            // announcements.
            val android = cfg.optJSONObject("android")
                ?: return GateResult(GateReason.OK, announcements = announcements)
            val message = android.optString("message", "")
            val downloadUrl = android.optString("downloadUrl", "").ifBlank { null }
            // "enabled" defaults to true and is checked before the version, so a disabled config
            // wins even over an outdated build.
            if (!android.optBoolean("enabled", true)) {
                return GateResult(GateReason.DISABLED, message, announcements, downloadUrl)
            }
            val minVersion = android.optString("minVersion", "")
            // A blank minVersion skips the check, and an equal version passes because only < 0
            // blocks.
            if (minVersion.isNotBlank() && compareVersions(currentVersion, minVersion) < 0) {
                return GateResult(GateReason.UPDATE_REQUIRED, message, announcements, downloadUrl)
            }
            return GateResult(GateReason.OK, announcements = announcements)
        } catch (e: Exception) {
            // A cancelled check ends here rather than reporting OFFLINE from a stopped loop.
            if (e is CancellationException) throw e
        }
        // No wait follows the last attempt.
        if (attempt < retries) delay(retryDelayMs)
    }
    // OFFLINE carries no message or announcements.
    return GateResult(GateReason.OFFLINE)
}
