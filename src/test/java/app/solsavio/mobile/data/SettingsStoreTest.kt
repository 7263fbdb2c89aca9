/*
 * Checks that SettingsStore persists across instances: each read is made by a new store on the
 * same application context, never the one that wrote. Also checks how Lang.from maps stored codes.
 */
package app.solsavio.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.solsavio.mobile.i18n.Lang
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a new SettingsStore on the same context reads back, and the stored language codes. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aNewStoreReadsBackWhatWasSaved() {
        // Nothing has been saved yet, so a new store must read the defaults.
        assertEquals(Settings(), SettingsStore(context).state.value)
        val changed = Settings("Mina", "Den", "pw", "ABCD", true, UiSettings(true, "light", Lang.EN, listOf("🎉", "👍")))
        SettingsStore(context).update { changed }
        assertEquals(changed, SettingsStore(context).state.value)
        // An emptied emoji list must stay empty when a new store reads it back.
        SettingsStore(context).update { it.copy(ui = it.ui.copy(blastEmojis = emptyList())) }
        assertEquals(emptyList<String>(), SettingsStore(context).state.value.ui.blastEmojis)
    }

    @Test
    fun langFromTakesOnlyExactEnAsEnglish() {
        // Only the exact lowercase en maps to EN. Any other code, other casing or null gives FA.
        assertEquals(listOf(Lang.EN, Lang.FA, Lang.FA, Lang.FA, Lang.FA), listOf("en", "fa", "EN", "de", null).map(Lang::from))
    }
}
