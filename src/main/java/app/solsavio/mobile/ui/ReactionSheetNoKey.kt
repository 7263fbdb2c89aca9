package app.solsavio.mobile.ui

/** Default content type for the reaction items: none. */
internal object ReactionSheetNoKey : (Any) -> Any? {
    /**
     * All reaction items share one null content type.
     */
    override fun invoke(item: Any): Any? = null
}
