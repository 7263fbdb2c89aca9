/*
 * Builds the single-activity Compose app: the activity creates one SettingsStore, applies theme,
 * language and layout direction from its state, and hands the store plus clipboard and browser
 * callbacks to CNorApp. CNorApp first shows a gate screen until the GateLoop reports OK. It then
 * switches between the five screens with a local Screen state, while RoomViewModel's JoinState
 * decides when Host or Join moves into Room and when Room falls back to Home. Every settings
 * change goes through store.update, and the collected StateFlow recomposes the tree.
 */
package app.solsavio.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.solsavio.mobile.data.SettingsStore
import app.solsavio.mobile.i18n.LocalLang
import app.solsavio.mobile.net.GateLoop
import app.solsavio.mobile.net.GateReason
import app.solsavio.mobile.net.GateResult
import app.solsavio.mobile.net.OnlinePresence
import app.solsavio.mobile.ui.DEFAULT_BLASTS
import app.solsavio.mobile.ui.GateScreen
import app.solsavio.mobile.ui.HomeScreen
import app.solsavio.mobile.ui.HostScreen
import app.solsavio.mobile.ui.JoinScreen
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.RoomScreen
import app.solsavio.mobile.ui.RoomViewModel
import app.solsavio.mobile.ui.SettingsScreen
import app.solsavio.mobile.ui.theme.CNorTheme

/**
 * Wires the [SettingsStore] and the theme into the Compose tree and holds the
 * small set of platform bridges the UI needs (clipboard, open-in-browser).
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so the composition always sees an initialized store.
     */
    private lateinit var store: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SettingsStore(this)

        setContent {
            val settings by store.state.collectAsStateWithLifecycle()
            // Only the exact string "light" gives a light theme, so any other stored value,
            // including an unknown one, renders dark.
            val dark = settings.ui.theme != "light"
            CNorTheme(dark, settings.ui.lang.rtl) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // The chosen language drives every t() lookup and the layout direction.
                    CompositionLocalProvider(
                        LocalLang provides settings.ui.lang,
                        LocalLayoutDirection provides if (settings.ui.lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
                    ) {
                        // Method references let screens reach the clipboard and browser without
                        // holding the Activity themselves.
                        CNorApp(store, dark, ::openExternal, ::copyToClipboard)
                    }
                }
            }
        }
    }

    private fun copyToClipboard(text: String) {
        val manager = getSystemService(ClipboardManager::class.java)
        // If the system returns no clipboard manager, the copy is silently skipped.
        manager?.setPrimaryClip(ClipData.newPlainText("CNor", text))
    }

    private fun openExternal(url: String) {
        // Links with any other scheme, such as "mailto:" or a bare "example.com", are ignored
        // rather than opened.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

// Online-gate first, then one of Home / Host / Join / Room / Settings.
// Back on an inner screen returns Home, and a dropped session sends any
// room view back to Home.

private const val DONATE_URL = "https://donate.example/cnor"

/**
 * Used when the gate result carries no download URL of its own.
 */
private const val FALLBACK_DOWNLOAD_URL = "https://downloads.example/"

@Composable
fun CNorApp(
    store: SettingsStore,
    dark: Boolean,
    onOpenLink: (String) -> Unit,
    onCopy: (String) -> Unit,
) {
    // The ViewModel comes from the nearest ViewModelStoreOwner, here the activity, so room state
    // outlives recomposition and configuration changes.
    val room = viewModel<RoomViewModel>()
    val join by room.state.collectAsStateWithLifecycle()
    val settings by store.state.collectAsStateWithLifecycle()

    // This is plain remember, not rememberSaveable, so a recreated activity starts again on HOME.
    var screen by remember { mutableStateOf(Screen.HOME) }

    // ── Launch gate ────────────────────────────────────────────────────────
    var gate by remember { mutableStateOf(GateResult(GateReason.CHECKING)) }
    // Captured here so the decline button can finish the hosting Activity if the context is one.
    val context = LocalContext.current
    val gateScope = rememberCoroutineScope()
    // Keyed on the scope, so there is one GateLoop per composition scope, and its callback
    // replaces the whole gate state.
    val gateLoop = remember(gateScope) {
        GateLoop(gateScope, "0.3.12") { gate = it }
    }
    // Keyed on the same GateLoop instance, so start runs once per loop and not on every
    // recomposition.
    LaunchedEffect(gateLoop) { gateLoop.start() }

    // ── Home-screen "online" count ─────────────────────────────────────────
    var onlineCount by remember { mutableIntStateOf(0) }
    val presenceScope = rememberCoroutineScope()
    // Declared before the gate's early return, so presence keeps running and counting while the
    // gate screen is shown, and it stops when CNorApp leaves composition.
    DisposableEffect(presenceScope) {
        val presence = OnlinePresence(presenceScope)
        presence.start { onlineCount = it }
        onDispose { presence.stop() }
    }

    // Until the reason is OK, nothing below runs: no back handler and no screen switch.
    if (gate.reason != GateReason.OK) {
        GateScreen(
            gate = gate,
            onRetry = { gateLoop.retryNow() },
            onAcceptUpdate = { onOpenLink(gate.downloadUrl ?: FALLBACK_DOWNLOAD_URL) },
            onDecline = { (context as? Activity)?.finish() },
        )
        return
    }

    // Push straight into the room once a host or join has succeeded.
    if (join is JoinState.InRoom &&
        (screen == Screen.JOIN || screen == Screen.HOST)
    ) {
        // Only Host and Join advance, so an InRoom state seen while on Home or Settings does not
        // move the user.
        screen = Screen.ROOM
    }

    // Disabled on HOME so that the system back action leaves the activity as usual.
    BackHandler(enabled = screen != Screen.HOME) {
        // Back is swallowed inside a room (it is left only through onLeave);
        // every other inner screen returns Home.
        screen = if (screen == Screen.ROOM) Screen.ROOM else Screen.HOME
    }

    when (screen) {
        // The theme toggle maps "light" to "dark" and every other value to "light", which matches
        // how dark is derived above.
        Screen.HOME -> HomeScreen(
            online = onlineCount,
            isDark = dark,
            announcements = gate.announcements,
            reduceMotion = settings.ui.reduceMotion,
            onHost = { screen = Screen.HOST },
            onJoin = { screen = Screen.JOIN },
            onSettings = { screen = Screen.SETTINGS },
            onToggleTheme = {
                store.update { s ->
                    s.copy(ui = s.ui.copy(theme = if (s.ui.theme == "light") "dark" else "light"))
                }
            },
            onDonate = { onOpenLink(DONATE_URL) },
        )

        // Each setter writes the whole Settings through store.update; the new state then
        // recomposes this screen and the theme or language providers above.
        Screen.SETTINGS -> SettingsScreen(
            settings = settings,
            appVersion = BuildConfig.VERSION_NAME,
            onBack = { screen = Screen.HOME },
            onOpenLink = onOpenLink,
            onName = { v -> store.update { s -> s.copy(name = v) } },
            onLanguage = { v ->
                store.update { s -> s.copy(ui = s.ui.copy(lang = v)) }
            },
            onReduceMotion = { v ->
                store.update { s -> s.copy(ui = s.ui.copy(reduceMotion = v)) }
            },
        )

        // Unlike Join, hosting does not save the entered name back into settings.
        Screen.HOST -> HostScreen(
            join = join,
            initialName = settings.name,
            onBack = { screen = Screen.HOME },
            onHost = { name, joinName, password, rules ->
                room.host(name, joinName, password, rules)
            },
        )

        // The name is stored before the join is attempted, so it is kept even if joining fails.
        Screen.JOIN -> JoinScreen(
            state = join,
            defaultName = settings.name,
            onBack = { screen = Screen.HOME },
            onJoin = { invite, joinName, password ->
                // Remember the joiner's chosen name.
                store.update { s -> s.copy(name = joinName) }
                room.join(invite, joinName, password)
            },
        )

        Screen.ROOM -> {
            // If the session drops while on ROOM, the next composition finds no InRoom state.
            val session = join as? JoinState.InRoom
            if (session == null) {
                // No longer in a room while parked here.
                screen = Screen.HOME
            } else {
                // onLeave is the only way out of the room, since the back handler keeps ROOM on
                // ROOM; an empty saved emoji list falls back to DEFAULT_BLASTS.
                RoomScreen(
                    room = session,
                    selfName = settings.name,
                    viewModel = room,
                    onSendChat = room::sendChat,
                    onReact = room::react,
                    onToggleReady = room::toggleReady,
                    onSetMediaLink = room::setMediaLink,
                    onCopyCode = { target -> onCopy(target) },
                    onLeave = {
                        room.leaveRoom()
                        screen = Screen.HOME
                    },
                    onUpdateRules = room::updateRules,
                    onUpdateTuning = room::updateTuning,
                    onKick = room::kick,
                    blastEmojis = settings.ui.blastEmojis.ifEmpty { DEFAULT_BLASTS },
                    reduceMotion = settings.ui.reduceMotion,
                    onChangeBlastEmojis = { emojis ->
                        store.update { s -> s.copy(ui = s.ui.copy(blastEmojis = emojis)) }
                    },
                )
            }
        }
    }
}
