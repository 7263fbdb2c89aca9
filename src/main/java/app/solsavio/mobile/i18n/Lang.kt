package app.solsavio.mobile.i18n

/** Supported UI languages. Persian is the default / primary (RTL). */
enum class Lang(val code: String, val native: String, val rtl: Boolean) {
    EN("en", "English", false),
    FA("fa", "فارسی", true);

    companion object {
        /**
         * Any code other than exactly "en", including null or "EN", yields Persian.
         */
        fun from(code: String?): Lang = if (code == "en") EN else FA
    }
}
