/*
 * Builds and drives the room's shared ExoPlayer and draws its inline and fullscreen stages.
 * rememberRoomPlayer creates one RoomPlayerState while a media link exists and loads each new link
 * into it. It then runs a 500 ms loop that copies position and duration into the state, passes
 * them to the view model's reportAndCorrect and applies the returned rate, seek and play/pause.
 * VideoStage and FullscreenStage both attach that same player through VideoSurface. Reel and
 * TransportRow read timeSec, durationSec, ready and playing from the state and call its seek,
 * toggle and reload. While the fullscreen stage is composed, ImmersiveEffect hides the system bars
 * and holds the activity in landscape.
 */
package app.solsavio.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay30
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii
import kotlinx.coroutines.delay

// RoomPlayer — the room's playback core. One ExoPlayer per room is shared by
// the inline stage and the fullscreen stage.
//
// The view model's reportAndCorrect takes the position samples and returns a
// directive (rate, seek, pause/play) that the composable applies to the player.

// While playing, the controls fade this long after they were revealed.
private const val CONTROLS_LINGER_MS = 3500L

// The inline stage is 16 : 9.
private const val STAGE_ASPECT = 16f / 9f

/** ExoPlayer whose HTTP fetches carry a VLC user agent. */
private fun buildExoPlayer(context: Context): ExoPlayer {
    // Every HTTP request made by the player's data sources sends this fixed user-agent string in
    // place of the library default.
    val http =
        DefaultHttpDataSource.Factory().setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
    // Wrapping the HTTP factory in DefaultDataSource.Factory keeps non-HTTP URIs (files, content
    // URIs) working while HTTP(S) goes through the custom agent.
    val mediaSources =
        DefaultMediaSourceFactory(context)
            .setDataSourceFactory(DefaultDataSource.Factory(context, http))
    // The factory must be set before build(); setMediaItem calls later resolve through it.
    return ExoPlayer.Builder(context).setMediaSourceFactory(mediaSources).build()
}

/** The ExoPlayer-backed playback holder for the current room; null while
 *  there is no media link. */
@Composable
fun rememberRoomPlayer(
    viewModel: RoomViewModel,
    mediaLink: String?,
    nowTitle: String?,
): RoomPlayerState? {
    // Returning before any remember call means a null link removes the remembered state from
    // composition. Its DisposableEffect then disposes, and a later non-null link builds a fresh
    // player.
    if (mediaLink == null) return null
    val context = LocalContext.current
    // Keyless remember, so the ExoPlayer is built once per stay in composition. A later viewModel
    // or context change does not rebuild it, because the view model is reached through vmRef
    // instead.
    val state = remember { RoomPlayerState(buildExoPlayer(context), viewModel) }
    // With no now-playing title, the link itself is what gets reported to reportAndCorrect.
    val title = nowTitle ?: mediaLink
    // The polling loop below runs for a long time. Reading the view model through this updated
    // state lets it see a replaced view model without being restarted.
    val vmRef = rememberUpdatedState(viewModel)

    // Listener → reacts to play/pause transitions and playback errors; leaving releases the player.
    DisposableEffect(state) {
        // Keyed on state, so the listener is attached once per player and detached by the returned
        // disposable when that player leaves composition.
        val listener = RoomPlayerListener(state)
        state.exo.addListener(listener)
        RoomPlayerDisposable(state, listener)
    }

    // Load the media whenever the link changes.
    LaunchedEffect(mediaLink) {
        // Also runs on first composition, so the first link is loaded here too. The error and the
        // old duration are cleared first, so the stage and Reel do not show stale values until the
        // loop reads the new media.
        state.uri = mediaLink
        state.error = null
        state.durationSec = 0.0
        // setMediaItem replaces the current item; prepare() must follow or the player stays idle
        // and never buffers the new link.
        state.exo.setMediaItem(MediaItem.fromUri(mediaLink))
        state.exo.prepare()
    }

    // Every 500 ms: report the position and apply the returned correction.
    LaunchedEffect(state, title) {
        // Runs until the effect is cancelled, which happens when state or title changes or the
        // caller leaves composition. A new title therefore restarts the cadence, and the first
        // report comes 500 ms later.
        while (true) {
            delay(500)
            val p = state.exo
            // ExoPlayer reports milliseconds; for example 61500 ms becomes 61.5 s.
            val time = p.currentPosition / 1000.0
            // ExoPlayer reports a non-positive duration while it is still unknown (for example
            // before preparation finishes), and that is reported as 0.0 here.
            val duration =
                if (p.duration > 0L) p.duration / 1000.0 else 0.0
            state.timeSec = time
            state.durationSec = duration
            val action =
                vmRef.value.reportAndCorrect(
                    time,
                    duration,
                    !p.isPlaying,
                    p.playbackState == Player.STATE_BUFFERING,
                    title,
                )
            // Read after this tick's report, and shown as 0.0 when the view model has no sync
            // engine.
            state.driftSec = vmRef.value.syncEngine?.drift ?: 0.0
            // A null directive leaves the player and the correcting flag exactly as they were.
            if (action != null) {
                state.correcting = action.correcting
                // The steps apply in order: playback speed first, then the seek, then play or
                // pause. A seek of 12.3456 s becomes 12345 ms because toLong truncates.
                action.rate?.let { p.playbackParameters = PlaybackParameters(it) }
                action.seekToSec?.let { p.seekTo((it * 1000).toLong()) }
                action.setPaused?.let { if (it) p.pause() else p.play() }
            }
            // A new seek from the room owes one forced hard seek, taken once the tick has fed the engine.
            vmRef.value.syncEngine?.consumePendingHardSeek()?.let { p.seekTo((it * 1000).toLong()) }
        }
    }

    return state
}

/** The inline stage. gate == null renders the player surface; otherwise the
 *  gate card shows over a quiet stage.
 *
 *  While playing, the controls fade after [CONTROLS_LINGER_MS]; a tap on the
 *  film toggles them. */
@Composable
fun VideoStage(
    player: RoomPlayerState?,
    gate: StageGate?,
    onToggleFullscreen: () -> Unit,
    ghosts: List<Ghost> = emptyList(),
    overlay: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = CNor.colors
    val shape = RoundedCornerShape(CNorRadii.lg)
    // Chrome shows on a reveal and auto-hides.
    val shown = remember { mutableStateOf(true) }

    // The keys restart this effect whenever visibility or playing changes. A fresh reveal starts a
    // new 3.5 s countdown, and pausing cancels a pending hide, so the controls stay up while
    // paused.
    LaunchedEffect(shown.value, player?.playing) {
        if (!shown.value || player == null || !player.playing) return@LaunchedEffect
        delay(CONTROLS_LINGER_MS)
        shown.value = false
    }

    val stageInteraction = remember { MutableInteractionSource() }
    // Tapping only toggles the chrome when there is a surface and no gate; otherwise the stage
    // takes no clicks.
    val tapReveal =
        if (player != null && gate == null) {
            Modifier.clickable(
                interactionSource = stageInteraction,
                indication = null,
            ) { shown.value = !shown.value }
        } else {
            Modifier
        }

    // Two looks: a black shadowed card while the film is showing, or a washed card with a hairline
    // border for a gate or a missing player.
    val film =
        if (player != null && gate == null) {
            // Playing: a ringless floating screen.
            Modifier
                .shadow(
                    elevation = 22.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = Color.Black,
                    spotColor = Color.Black,
                )
                .clip(shape)
                .background(Color.Black)
        } else {
            // Gate / loading: the quiet stage.
            Modifier
                .clip(shape)
                .background(c.washSm)
                .border(1.dp, c.separator, shape)
        }

    // The width fixes the height through the 16:9 ratio; a 360 dp wide stage is 202.5 dp tall.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .aspectRatio(STAGE_ASPECT)
                .then(tapReveal)
                .then(film),
        contentAlignment = Alignment.Center,
    ) {
        // The surface is composed whenever a player exists, gate or not. The gate card is then
        // drawn over it as a later child of the Box.
        if (player != null) VideoSurface(player, Modifier.fillMaxSize())
        if (gate != null) {
            GateCard(gate)
        } else if (player != null) {
            // The fullscreen button and the bottom transport share the same shown flag, so they
            // fade in and out together.
            AnimatedVisibility(
                visible = shown.value,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                StageIconButton(Icons.Filled.Fullscreen, t("room.fullscreen"), onToggleFullscreen)
            }
            AnimatedVisibility(
                visible = shown.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                VideoStageContent(player = player, ghosts = ghosts, transportTrailing = overlay)
            }
        }
    }
}

/** Letterboxed video via [PlayerView]. The controller is hidden — transport
 *  lives in the page. */
@Composable
private fun VideoSurface(
    state: RoomPlayerState,
    modifier: Modifier = Modifier,
) {
    // factory runs once per view. update runs on each recomposition and re-points the view at the
    // current ExoPlayer. Both stages point at the same one.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The built-in controller is turned off, so taps reach the Compose clickable and
                // the page draws its own transport.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShutterBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        modifier = modifier,
        onRelease = { it.player = null },
        update = { it.player = state.exo },
    )
}

/** The gate: title + advice, with an optional action button. */
@Composable
private fun GateCard(gate: StageGate) {
    val c = CNor.colors
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = gate.title,
            color = if (gate.quiet) c.text2 else c.text,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // A blank body adds neither the text nor its spacer.
        if (gate.body.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = gate.body,
                modifier = Modifier.widthIn(max = 300.dp),
                color = c.text2,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val label = gate.actionLabel
        val onAction = gate.onAction
        // The button appears only when both a label and a handler are present; without an
        // actionIcon it uses the link glyph.
        if (label != null && onAction != null) {
            Spacer(Modifier.height(14.dp))
            PrimaryButton(
                text = label,
                onClick = onAction,
                icon = gate.actionIcon ?: Icons.Filled.Link,
            )
        }
    }
}

/** The watch-party reel: the ghost timeline over the current time and the
 *  duration. Always LTR, whatever the app locale is. */
@Composable
fun Reel(
    player: RoomPlayerState?,
    ghosts: List<Ghost>,
    modifier: Modifier = Modifier,
) {
    val c = CNor.colors
    // Until the player is ready, the timeline is disabled and both timecodes read from 0.0
    // defaults when there is no player.
    val ready = player?.ready == true
    val time = player?.timeSec ?: 0.0
    val duration = player?.durationSec ?: 0.0
    // Titles of an hour or more get the long timecode form.
    val longForm = duration >= 3600.0
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Timeline(
                timeSec = time,
                durationSec = duration,
                ghosts = ghosts,
                enabled = ready,
                onSeek = { player?.seek(it) },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = timecode(time, longForm),
                    color = c.text,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = timecode(duration, longForm),
                    color = c.text3,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/** Transport — icon-only buttons pinned left, always LTR.
 *  trailing is pinned right; the spacer between them gives way first. */
@Composable
fun TransportRow(
    player: RoomPlayerState?,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
) {
    val c = CNor.colors
    val ready = player?.ready == true
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundIconButton(
                icon = Icons.Filled.Replay30,
                description = t("room.back30"),
                enabled = ready,
                onClick = { player?.let { it.seek(it.timeSec - 30) } },
            )
            Spacer(Modifier.width(10.dp))
            // Play and pause are disabled until ready and go through the state's toggle.
            PlayButton(player?.playing == true, ready) { player?.toggle() }
            Spacer(Modifier.width(10.dp))
            RoundIconButton(
                icon = Icons.Filled.Forward30,
                description = t("room.fwd30"),
                enabled = ready,
                onClick = { player?.let { it.seek(it.timeSec + 30) } },
            )
            Spacer(Modifier.width(10.dp))
            // Reopen: reloads the player; live as soon as a title is loaded.
            RoundIconButton(
                icon = Icons.Filled.Refresh,
                description = t("room.reopenPlayer"),
                enabled = player != null,
                onClick = { player?.reload() },
            )
            // Pushes the trailing slot to the end, keeping at least 14 dp.
            Spacer(Modifier.weight(1f).widthIn(min = 14.dp))
            // Drawn last, so with the weighted spacer before it the trailing slot sits against the
            // right edge.
            trailing()
        }
    }
}

/** The anchor control: the brand accent when ready, glass2 while it waits. */
@Composable
private fun PlayButton(
    playing: Boolean,
    ready: Boolean,
    onClick: () -> Unit,
) {
    val c = CNor.colors
    val interaction = remember { MutableInteractionSource() }
    // A 56 dp circle whose click is disabled until ready. The fill and tint both switch on ready.
    Box(
        modifier =
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (ready) c.accent else c.glass2)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = ready,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = t(if (playing) "room.pause" else "room.play"),
            modifier = Modifier.size(26.dp),
            tint = if (ready) c.accentInk else c.text3,
        )
    }
}

/**
 * A 40 dp glass circle. When disabled it ignores clicks and fades its glyph to text3 at 40% alpha.
 */
@Composable
private fun RoundIconButton(
    icon: ImageVector,
    description: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = CNor.colors
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(c.glass2)
                .rim(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(19.dp),
            tint = if (enabled) c.text2 else c.text3.copy(alpha = 0.4f),
        )
    }
}

/** The stage's translucent icon button — dark chrome with a white glyph
 *  over the picture.
 *  active = the accent fill with an ink glyph. */
@Composable
internal fun StageIconButton(
    icon: ImageVector,
    description: String?,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    val c = CNor.colors
    val interaction = remember { MutableInteractionSource() }
    // Always clickable, with no enabled state. Active swaps the 42% black fill for the accent
    // color.
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (active) c.accent else Color.Black.copy(alpha = 0.42f))
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = if (active) c.accentInk else Color.White,
        )
    }
}

/** The fullscreen stage: full-bleed black, immersive landscape, controls
 *  that fade while playing and return on a tap, emoji blasts and chat toasts
 *  over the picture, and a chat sheet sliding in from the right edge. */
@Composable
fun FullscreenStage(
    player: RoomPlayerState,
    ghosts: List<Ghost>,
    title: String,
    messages: List<ChatLine>,
    blasts: List<BlastEvent>,
    selfName: String,
    blastEmojis: List<String>,
    reduceMotion: Boolean,
    ready: Boolean,
    onToggleReady: () -> Unit,
    onExit: () -> Unit,
    onSendChat: (body: String, reply: ChatLine?) -> Unit,
    onReact: (ChatLine, String) -> Unit,
    onFireBlast: (String) -> Unit,
    onChangeBlastEmojis: (List<String>) -> Unit,
    onBlastDone: (Long) -> Unit,
) {
    // Always enabled here, so the bars stay hidden and landscape is held for as long as this stage
    // stays composed.
    ImmersiveEffect(true)
    val controlsVisible = remember { mutableStateOf(true) }
    val chatVisible = remember { mutableStateOf(false) }
    // The controls stay up while the chat sheet is open.
    LaunchedEffect(controlsVisible.value, player.playing, chatVisible.value) {
        if (!controlsVisible.value || !player.playing || chatVisible.value) return@LaunchedEffect
        delay(CONTROLS_LINGER_MS)
        controlsVisible.value = false
    }
    // System back closes the chat sheet first.
    BackHandler(enabled = chatVisible.value) { chatVisible.value = false }

    val stageInteraction = remember { MutableInteractionSource() }
    // The whole stage, chat sheet included, is laid out left-to-right whatever the app locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable(
                        interactionSource = stageInteraction,
                        indication = null,
                    ) { controlsVisible.value = !controlsVisible.value },
            contentAlignment = Alignment.TopStart,
        ) {
            // Children draw in declaration order: picture, blasts, toasts, controls, then the chat
            // sheet on top.
            VideoSurface(player, Modifier.fillMaxSize())
            // The emoji blast rides above the picture.
            EmojiBlasts(blasts = blasts, onDone = onBlastDone, reduceMotion = reduceMotion, modifier = Modifier.fillMaxSize())
            // Incoming chat toasts in the top-left corner while the sheet is closed.
            if (!chatVisible.value) FullscreenToasts(messages, selfName, reduceMotion, Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 64.dp))
            AnimatedVisibility(
                visible = controlsVisible.value,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The visibility states are passed as MutableState objects, not values, so the
                // controls can open the chat or hide themselves directly.
                FullscreenStageAnimatedContent(
                    title = title,
                    ready = ready,
                    onToggleReady = onToggleReady,
                    onExit = onExit,
                    chatOpen = chatVisible,
                    controlsVisible = controlsVisible,
                    player = player,
                    ghosts = ghosts,
                    blastEmojis = blastEmojis,
                    onFireBlast = onFireBlast,
                    onChangeBlastEmojis = onChangeBlastEmojis,
                ).content(this)
            }
            // Right-edge chat sheet.
            AnimatedVisibility(
                visible = chatVisible.value,
                modifier = Modifier.align(Alignment.CenterEnd),
                enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
            ) {
                FullscreenChatSheet(
                    messages = messages,
                    selfName = selfName,
                    onSend = onSendChat,
                    onReact = onReact,
                    onClose = { chatVisible.value = false },
                )
            }
        }
    } // LTR
}

/** The fullscreen chat sheet: a translucent column over the picture's right
 *  edge with a header, the chat log and the composer. */
@Composable
internal fun FullscreenChatSheet(
    messages: List<ChatLine>,
    selfName: String,
    onSend: (body: String, reply: ChatLine?) -> Unit,
    onReact: (ChatLine, String) -> Unit,
    onClose: () -> Unit,
) {
    val c = CNor.colors
    // The draft and reply target live inside the sheet. Because AnimatedVisibility removes the
    // sheet once hidden, closing it discards an unsent draft.
    val draft = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<ChatLine?>(null) }
    Column(
        modifier =
            Modifier
                .width(360.dp)
                .fillMaxHeight()
                // A translucent veil so the sheet reads over the picture.
                .background(Color.Black.copy(alpha = 0.86f))
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The sheet's own header + close.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(15.dp), tint = c.accent)
            Spacer(Modifier.width(7.dp))
            Text(
                text = t("room.chat"),
                modifier = Modifier.weight(1f),
                color = c.accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            StageIconButton(Icons.Filled.Close, t("set.done"), onClose)
        }
        Spacer(Modifier.height(10.dp))
        // Taking the remaining height with weight keeps the composer pinned at the bottom while
        // the log scrolls above it.
        ChatLog(
            messages = messages,
            selfName = selfName,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onReply = { replyTo.value = it },
            onReact = onReact,
        )
        Spacer(Modifier.height(8.dp))
        // The draft and reply target are passed out first and cleared afterwards. This composable
        // does not check whether the draft is blank.
        ChatComposer(
            draft = draft.value,
            onDraftChange = { draft.value = it },
            replyTo = replyTo.value,
            onCancelReply = { replyTo.value = null },
            onSend = {
                onSend(draft.value, replyTo.value)
                draft.value = ""
                replyTo.value = null
            },
        )
    }
}

/** Hides the system bars and turns to sensor landscape for the fullscreen
 *  lifetime, undoing both on exit. */
@Composable
private fun ImmersiveEffect(enabled: Boolean) {
    val context = LocalContext.current
    // This can be null when no Activity is found in the wrapper chain; the effect then does
    // nothing.
    val activity = context.findActivity()
    val configuration = LocalConfiguration.current
    // Keyed on enabled and activity, so a change in either restores the previous setup before
    // applying it again.
    DisposableEffect(enabled, activity) {
        // No window, or immersive off, yields a disposable that undoes nothing.
        val win = activity?.window ?: return@DisposableEffect ImmersiveNoopDisposable()
        if (!enabled) return@DisposableEffect ImmersiveNoopDisposable()
        val controller = WindowInsetsControllerCompat(win, win.decorView)
        // Captured before anything is flipped — what the dispose restores.
        val restoreLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Hidden bars can still be swiped in for a moment and then hide again, instead of staying
        // out.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onDispose {
            controller.show(WindowInsetsCompat.Type.systemBars())
            // An activity that started in landscape is left free to rotate (unspecified). Any
            // other starting orientation is pinned back to portrait.
            activity.requestedOrientation =
                if (restoreLandscape) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
        }
    }
}

/**
 * Walks baseContext through any wrapper layers and returns the first Activity. It returns null
 * once it reaches a context that is not a ContextWrapper.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
