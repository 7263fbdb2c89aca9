package app.solsavio.mobile

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.solsavio.mobile.data.SettingsStore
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

// Online-gate first, then one of Home / Host / Join / Room / Settings.
// Back on an inner screen returns Home, and a dropped session sends any
// room view back to Home.

private const val DONATE_URL = "https://donate.example/cnor"

private const val FALLBACK_DOWNLOAD_URL = "https://downloads.example/"

@Composable
fun CNorApp(
    store: SettingsStore,
    online: Boolean,
    onOpenLink: (String) -> Unit,
    onOpenExternal: (String) -> Unit,
) {
    val room = viewModel<RoomViewModel>()
    val join by room.state.collectAsStateWithLifecycle()
    val settings by store.state.collectAsStateWithLifecycle()

    var screen by remember { mutableStateOf(Screen.HOME) }

    // ── Launch gate ────────────────────────────────────────────────────────
    var gate by remember { mutableStateOf(GateResult(GateReason.CHECKING)) }
    val context = LocalContext.current
    val gateScope = rememberCoroutineScope()
    val gateLoop = remember(gateScope) {
        GateLoop(gateScope, "0.3.12") { gate = it }
    }
    // Keyed on the remembered loop, so start runs once and is not repeated on recomposition.
    LaunchedEffect(gateLoop) { gateLoop.start() }

    // ── Home-screen "online" count ─────────────────────────────────────────
    var onlineCount by remember { mutableIntStateOf(0) }
    val presenceScope = rememberCoroutineScope()
    // Stopping in onDispose ends polling when CNorApp leaves composition, which is also when
    // presenceScope is cancelled.
    DisposableEffect(presenceScope) {
        val presence = OnlinePresence(presenceScope)
        presence.start { onlineCount = it }
        onDispose { presence.stop() }
    }

    // Until the gate reports OK, only GateScreen is composed and the navigation below is skipped.
    // The gate and presence effects above keep running either way.
    if (gate.reason != GateReason.OK) {
        // A null downloadUrl falls back to FALLBACK_DOWNLOAD_URL. If the context is not an
        // Activity, exit does nothing.
        GateScreen(
            result = gate,
            onRetry = { gateLoop.retryNow() },
            onDownload = { onOpenLink(gate.downloadUrl ?: FALLBACK_DOWNLOAD_URL) },
            onExit = { (context as? Activity)?.finish() },
        )
        return
    }

    // Push straight into the room once a host or join has succeeded.
    if (join is JoinState.InRoom &&
        (screen == Screen.JOIN || screen == Screen.HOST)
    ) {
        // This state write happens during composition and triggers another pass. It only fires
        // from Join or Host, so Home or Settings is never pulled into a room.
        screen = Screen.ROOM
    }

    // Disabled on Home, so system back there falls through to the default handling. Inside a room
    // back is consumed and the screen stays put.
    BackHandler(enabled = screen != Screen.HOME) {
        // Back is swallowed inside a room (it is left only through onLeave);
        // every other inner screen returns Home.
        screen = if (screen == Screen.ROOM) Screen.ROOM else Screen.HOME
    }

    when (screen) {
        // The theme toggle maps "light" to "dark" and any other value, including "dark", to
        // "light".
        Screen.HOME -> HomeScreen(
            onlineCount = onlineCount,
            backendOnline = online,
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

        Screen.SETTINGS -> SettingsScreen(
            settings = settings,
            appVersion = "0.3.12",
            onBack = { screen = Screen.HOME },
            onOpenLink = onOpenLink,
            onName = { v -> store.update { s -> s.copy(name = v) } },
            onLanguage = { v ->
                store.update { s -> s.copy(ui = s.ui.copy(language = v)) }
            },
            onReduceMotion = { v ->
                store.update { s -> s.copy(ui = s.ui.copy(reduceMotion = v)) }
            },
        )

        Screen.HOST -> HostScreen(
            join = join,
            initialName = settings.name,
            onBack = { screen = Screen.HOME },
            onHost = { name, joinName, password, rules ->
                room.host(name, joinName, password, rules)
            },
        )

        // The name is saved before join starts, so it persists even if the join fails.
        Screen.JOIN -> JoinScreen(
            join = join,
            initialInvite = settings.name,
            onBack = { screen = Screen.HOME },
            onJoin = { invite, joinName, password ->
                // Remember the joiner's chosen name.
                store.update { s -> s.copy(name = joinName) }
                room.join(invite, joinName, password)
            },
        )

        Screen.ROOM -> {
            val session = join as? JoinState.InRoom
            // A session can end while Room is showing. Resetting to Home here avoids drawing
            // RoomScreen without an InRoom state.
            if (session == null) {
                // No longer in a room while parked here.
                screen = Screen.HOME
            } else {
                // An empty saved emoji list shows DEFAULT_BLASTS, but the empty list is what stays
                // stored.
                RoomScreen(
                    state = session,
                    myName = settings.name,
                    vm = room,
                    onSendChat = room::sendChat,
                    onReact = room::react,
                    onToggleReady = room::toggleReady,
                    onSetMediaLink = room::setMediaLink,
                    onOpenLink = { target -> onOpenExternal(target) },
                    onLeave = {
                        room.leaveRoom()
                        screen = Screen.HOME
                    },
                    onUpdateRules = room::updateRules,
                    onUpdateTuning = room::updateTuning,
                    onKick = room::kick,
                    blastEmojis = settings.ui.blastEmojis.ifEmpty { DEFAULT_BLASTS },
                    reduceMotion = settings.ui.reduceMotion,
                    onSaveBlastEmojis = { emojis ->
                        store.update { s -> s.copy(ui = s.ui.copy(blastEmojis = emojis)) }
                    },
                )
            }
        }
    }
}
