package app.solsavio.mobile.net

private const val TAG = "RtcHostTransport"

/**
 * Same 4000 ms value as the private constant in RtcGuestTransport.
 */
private const val RTC_GRACE_MS = 4000L
