package app.solsavio.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.solsavio.mobile.data.SettingsStore
import app.solsavio.mobile.ui.theme.CNorTheme

/**
 * Wires the [SettingsStore] and the theme into the Compose tree and holds the
 * small set of platform bridges the UI needs (clipboard, open-in-browser).
 */
class MainActivity : ComponentActivity() {
    private lateinit var store: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)

        setContent {
            val settings by store.state.collectAsStateWithLifecycle()
            // Any theme value other than "light", including unknown strings, renders dark.
            val dark = settings.ui.theme != "light"
            CNorTheme(dark, settings.ui.lang.rtl) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    CNorApp(store, dark, ::openExternal, ::copyToClipboard)
                }
            }
        }
    }

    private fun copyToClipboard(text: String) {
        val manager = getSystemService(ClipboardManager::class.java)
        // The clipboard service may be null; the copy is then skipped without notice.
        manager?.setPrimaryClip(ClipData.newPlainText("CNor", text))
    }

    private fun openExternal(url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
