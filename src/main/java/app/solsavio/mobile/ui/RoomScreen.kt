/*
 * Renders the watch-room screen and the small pieces it is built from. RoomScreen keeps its local
 * UI state in remembered holders, keeps the display awake, and gets a nullable player for the
 * room's shared link. While fullscreen is on and a player exists, it hands everything to
 * FullscreenStage and stops there. Otherwise it picks one stage status from the link and player
 * state, draws the room body with emoji blasts inside Atmosphere, and shows the settings or link
 * dialog when their flags are set. The other composables are chips, a ready pill, a segmented
 * selector, the two dialogs, a snapping sync-accuracy slider and the keep-screen-on effect.
 */
package app.solsavio.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.sync.SyncAccuracy
import app.solsavio.mobile.sync.SyncTuning
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii
import kotlin.math.round

/**
 * Every change leaves the screen through a callback or the view model, so the caller's next
 * JoinState.InRoom carries the new state back in. All room data comes from room; only drafts,
 * dialog flags, the tab and fullscreen live here.
 */
@Composable
fun RoomScreen(
    room: JoinState.InRoom,
    selfName: String,
    viewModel: RoomViewModel,
    onSendChat: (String, ChatLine?) -> Unit,
    onReact: (ChatLine, String) -> Unit,
    onToggleReady: () -> Unit,
    onSetMediaLink: (String) -> Unit,
    onCopyCode: (String) -> Unit,
    onLeave: () -> Unit,
    onUpdateRules: (RoomRules) -> Unit,
    onUpdateTuning: (SyncTuning) -> Unit,
    onKick: (String, Boolean) -> Unit,
    blastEmojis: List<String>,
    reduceMotion: Boolean,
    onChangeBlastEmojis: (List<String>) -> Unit,
) {
    // UI state: the chat composer draft and its reply target, the settings/link dialogs, the
    // active tab, and the fullscreen flag.
    val text = remember { mutableStateOf("") }
    val settingsOpen = remember { mutableStateOf(false) }
    val linkOpen = remember { mutableStateOf(false) }
    // Holds the chat line being answered, or null; it goes to RoomScreenContent with the draft
    // text so the composer can send both through onSendChat.
    val replyTo = remember { mutableStateOf<ChatLine?>(null) }
    val tab = remember { mutableStateOf(RoomTab.ROOM) }
    val fullscreen = remember { mutableStateOf(false) }

    // Runs on every composition, but its DisposableEffect is keyed on the hosting activity, so the
    // window flag is added once per activity, not once per recomposition.
    KeepScreenOnEffect()

    val colors = CNor.colors
    // The room controller: play the host's shared link on one shared full-bleed surface.
    val link = room.mediaLink
    val name = room.mediaName
    // The player can be null, and every later use guards it: fullscreen requires it and the stage
    // gate reads it through safe calls.
    val player = rememberRoomPlayer(viewModel, link, name)
    // Every playing peer other than me, shown as stage ghosts.
    val peers = room.roster.filter { it.running && it.name != selfName }

    // Fullscreen swaps in the immersive stage over the same player.
    // Back exits fullscreen.
    BackHandler(enabled = fullscreen.value) { fullscreen.value = false }
    // Fullscreen needs both the flag and a player. If the flag is set while player is null, the
    // normal room view draws, and the enabled BackHandler above can still clear the flag.
    if (fullscreen.value && player != null) {
        FullscreenStage(
            player = player,
            ghosts = peers.map { Ghost(it.id, it.name, it.time) },
            title = room.mediaName ?: room.roomName,
            messages = room.chat,
            blasts = room.blasts,
            selfName = selfName,
            blastEmojis = blastEmojis,
            reduceMotion = reduceMotion,
            ready = room.selfReady,
            onToggleReady = onToggleReady,
            onExit = { fullscreen.value = false },
            onSendChat = onSendChat,
            onReact = onReact,
            onFireBlast = viewModel::blast,
            onChangeBlastEmojis = onChangeBlastEmojis,
            onBlastDone = viewModel::clearBlast,
        )
        // Returning early skips the room body and both dialogs, so an open settings or link flag
        // has no visible effect until fullscreen is left.
        return
    }

    // The single status an EMPTY stage shows instead of video, or null when it's playing.
    val stageGate: StageGate? = when {
        // The lobby: nothing opened yet. The host is asked to add a link; everyone else waits.
        link == null -> if (room.isHost) StageGate(
            title = t("room.chooseFilm"),
            body = t("room.chooseFilmLocal"),
            actionLabel = t("room.pickVideo"),
            actionIcon = Icons.Default.Link,
            onAction = { linkOpen.value = true },
        ) else StageGate(
            title = t("room.waitingHost"),
            body = t("room.hostIdle"),
        )
        // Opening failed: show the error and offer a retry.
        player?.error != null -> StageGate(
            title = t("room.openFailed"),
            body = "(${player.error})",
            actionLabel = t("room.tryAgain"),
            actionIcon = Icons.Default.Link,
            onAction = { player.reload() },
        )
        // Still opening.
        player?.ready != true -> StageGate(
            title = t("room.startingVlc"),
            quiet = true,
        )
        else -> null
    }

    // RoomScreenContent returns a composable lambda that is invoked at once. Its arguments are
    // positional, so their order must match its parameter list exactly. The ghost list is rebuilt
    // here rather than shared with the fullscreen branch.
    Atmosphere {
        // The room body: header, invite code, ready pill, stage, chat and roster tabs, composer.
        RoomScreenContent(
            player, stageGate, peers.map { Ghost(it.id, it.name, it.time) }, onSendChat, room, colors, onLeave,
            settingsOpen, onToggleReady, onCopyCode, fullscreen, linkOpen, tab, selfName, onReact, replyTo, onKick, text,
        )()
        // Blasts rise over the room body as well; each one is cleared once it has played.
        EmojiBlasts(room.blasts, viewModel::clearBlast, reduceMotion)
    }

    // Each toggle or slider move in the dialog goes straight to onUpdateRules or onUpdateTuning,
    // and the trailing lambda only closes the dialog.
    if (settingsOpen.value) RoomSettingsDialog(room.rules, room.tuning, onUpdateRules, onUpdateTuning) { settingsOpen.value = false }
    // A submit both forwards the link and closes the dialog. Cancel or an outside tap only closes
    // it.
    if (linkOpen.value) LinkDialog(
        onSubmit = { onSetMediaLink(it); linkOpen.value = false },
        onDismiss = { linkOpen.value = false },
    )
}

/**
 * Splits the row into equal-width cells with weight(1f) and styles the cell whose index equals
 * selected. A tap only reports its index through onSelect, so the caller must pass the new index
 * back as selected for the highlight to move. An out-of-range selected leaves every cell inactive.
 */
@Composable
internal fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val colors = CNor.colors
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CNorRadii.md))
            .background(colors.sunk).padding(3.dp),
    ) {
        options.forEachIndexed { i, label ->
            val active = i == selected
            val bg by animateColorAsState(if (active) colors.glass3 else Color.Transparent, label = "seg-bg")
            val fg by animateColorAsState(if (active) colors.text else colors.text3, label = "seg-fg")
            // Each cell keeps its own interaction source. With indication = null it shows no
            // ripple, and the animated colours are the only press feedback.
            val src = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(CNorRadii.sm))
                    .background(bg)
                    .then(if (active) Modifier.rim(RoundedCornerShape(CNorRadii.sm)) else Modifier)
                    .clickable(interactionSource = src, indication = null) { onSelect(i) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label, color = fg, style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

// ─── Primitives ──────────────────────────────────────────────────────────────────

@Composable
internal fun MetaChip(text: String, active: Boolean = false) {
    // Active chips get the accent wash, a small good-coloured dot with a 5 dp gap, and the
    // accentInk2 text colour. Inactive chips show only dim text on glass.
    val colors = CNor.colors
    Row(
        modifier = Modifier.clip(RoundedCornerShape(CNorRadii.pill))
            .background(if (active) colors.accentWash else colors.glass1)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (active) {
            Box(Modifier.size(6.dp).clip(RoundedCornerShape(CNorRadii.pill)).background(colors.good))
            Spacer(Modifier.width(5.dp))
        }
        Text(text, color = if (active) colors.accentInk2 else colors.text3, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The whole pill is one click target with no ripple. The copy icon carries a localized content
 * description, and the code text is shown exactly as given.
 */
@Composable
internal fun CodeChip(code: String, onClick: () -> Unit) {
    val colors = CNor.colors
    val src = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.clip(RoundedCornerShape(CNorRadii.pill)).background(colors.glass2)
            .rim(RoundedCornerShape(CNorRadii.pill))
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(start = 10.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(code, color = colors.accentInk2, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(5.dp))
        Icon(Icons.Default.ContentCopy, t("room.copyCode"), Modifier.size(13.dp), tint = colors.text3)
    }
}

@Composable
internal fun ReadyPill(ready: Boolean, onClick: () -> Unit) {
    val colors = CNor.colors
    val bg by animateColorAsState(if (ready) colors.accent else colors.glass2, label = "ready-bg")
    val src = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(CNorRadii.pill))
            .background(bg)
            .then(if (!ready) Modifier.rim(RoundedCornerShape(CNorRadii.pill)) else Modifier)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ready) {
            Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = colors.accentInk)
            Spacer(Modifier.width(5.dp))
        }
        Text(
            t(if (ready) "room.imReady" else "room.markReady"),
            color = if (ready) colors.accentInk else colors.text2,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun LinkDialog(onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = CNor.colors
    // The draft lives only while the dialog is composed. RoomScreen removes the dialog on close,
    // so each reopening starts empty.
    var text by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().glassPanel(RoundedCornerShape(CNorRadii.xl), backing = colors.void2)
                .padding(20.dp),
        ) {
            Text(t("room.useLink"), style = MaterialTheme.typography.titleLarge, color = colors.text)
            Spacer(Modifier.height(14.dp))
            CNorField(
                value = text, onValueChange = { text = it }, label = "",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                placeholder = t("room.linkPlaceholder"),
            )
            Spacer(Modifier.height(8.dp))
            Text(t("room.linkHintLocal"), style = MaterialTheme.typography.labelSmall, color = colors.text3)
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                GlassButton(t("room.cancelLink"), onClick = onDismiss)
                Spacer(Modifier.width(10.dp))
                // Add stays disabled until the draft has a non-blank character, and the submitted
                // link is trimmed: a draft of "  abc  " is sent as "abc".
                PrimaryButton(t("room.addLink"), enabled = text.isNotBlank()) { onSubmit(text.trim()) }
            }
        }
    }
}

/** Dialog for the room rules and the room's sync accuracy. */
@Composable
private fun RoomSettingsDialog(
    rules: RoomRules,
    tuning: SyncTuning,
    onChange: (RoomRules) -> Unit,
    onChangeTuning: (SyncTuning) -> Unit,
    onDismiss: () -> Unit,
) {
    // Shows the four rule toggles in one card, then the sync-accuracy slider, then Done. The
    // switches reflect the rules passed in, so a toggle appears to change only after the parent
    // supplies updated rules.
    val colors = CNor.colors
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().glassPanel(RoundedCornerShape(CNorRadii.xl), backing = colors.void2)
                .padding(vertical = 22.dp, horizontal = 6.dp),
        ) {
            Text(t("room.roomSettings"), style = MaterialTheme.typography.titleLarge, color = colors.text,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp))
            Spacer(Modifier.height(14.dp))
            GroupLabel(t("host.rules"), Modifier.padding(horizontal = 18.dp))
            Column(
                Modifier.padding(horizontal = 12.dp).fillMaxWidth()
                    .groupCard(RoundedCornerShape(CNorRadii.lg)),
            ) {
                // Each toggle sends a copy of the current rules with one field replaced. Turning
                // on requireReady sends rules.copy(requireReady = true) and keeps
                // everceyoneControls, pauseOnBuffer and followSlowest as they were.
                FormToggle(t("host.ruleControl"), t("host.ruleControlHint"), rules.everyoneControls) { onChange(rules.copy(everyoneControls = it)) }
                Hairline()
                FormToggle(t("host.ruleReady"), t("host.ruleReadyHint"), rules.requireReady) { onChange(rules.copy(requireReady = it)) }
                Hairline()
                FormToggle(t("host.ruleBuffer"), t("host.ruleBufferHint"), rules.pauseOnBuffer) { onChange(rules.copy(pauseOnBuffer = it)) }
                Hairline()
                FormToggle(t("host.ruleSlowest"), t("host.ruleSlowestHint"), rules.followSlowest) { onChange(rules.copy(followSlowest = it)) }
            }
            Spacer(Modifier.height(18.dp))
            GroupLabel(t("set.syncAccuracy"), Modifier.padding(horizontal = 18.dp))
            SyncAccuracySlider(tuning, onChangeTuning, Modifier.padding(horizontal = 18.dp))
            Spacer(Modifier.height(18.dp))
            // Done only dismisses. Every change was already sent as it happened, so there is
            // nothing left to apply.
            PrimaryButton(t("set.done"), Modifier.fillMaxWidth().padding(horizontal = 18.dp), onClick = onDismiss)
        }
    }
}

/**
 * The sync-accuracy slider: 0–100 in steps of 5, a live "N%" readout, and the
 * sync band the value translates to shown below it.
 */
@Composable
private fun SyncAccuracySlider(
    tuning: SyncTuning,
    onChange: (SyncTuning) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = CNor.colors
    // The remember is keyed on tuning. When a new tuning object arrives, pct is rebuilt from it
    // with SyncAccuracy.fromTuning. Between arrivals, the local pct drives the thumb, the readout
    // and the band text.
    var pct by remember(tuning) { mutableStateOf(SyncAccuracy.fromTuning(tuning)) }
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(t("set.syncAccuracy"), style = MaterialTheme.typography.bodyMedium, color = colors.text)
            Text("$pct%", style = MaterialTheme.typography.bodyMedium, color = colors.text2)
        }
        Spacer(Modifier.height(4.dp))
        // The slider itself is continuous over 0 to 100, and each change snaps to the nearest
        // multiple of 5. For example, 37.4 becomes 7.48 steps, rounded to 7, giving 35, while 37.6
        // rounds to 8, giving 40. Float round sends exact halves to the even integer, so 32.5
        // gives 30. coerceIn keeps the result within 0 to 100. onChange fires on every drag
        // callback, even when the snapped pct has not changed, and passes the current tuning to
        // toTuning along with pct.
        Slider(
            value = pct.toFloat(),
            onValueChange = {
                pct = (round(it / 5f) * 5).toInt().coerceIn(0, 100)
                onChange(SyncAccuracy.toTuning(pct, tuning))
            },
            valueRange = 0f..100f,
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.glass2,
            ),
        )
        // The band is computed from the local pct, so it updates during a drag before any new
        // tuning comes back.
        Text(
            t("set.syncBand", "ms" to SyncAccuracy.bandMs(pct)),
            style = MaterialTheme.typography.labelSmall, color = colors.text3,
        )
    }
}

/** Keep the screen on while this screen is shown. */
@Composable
private fun KeepScreenOnEffect() {
    // Walk the wrapper chain up to the hosting activity.
    var context: Context = LocalContext.current
    // Compose contexts can be wrappers around the activity, so baseContext is followed until an
    // Activity or a non-wrapper context is reached.
    while (context is ContextWrapper && context !is Activity) context = context.baseContext
    // If the chain ends without an Activity, activity and window are null, and the safe calls skip
    // adding the flag.
    val activity = context as? Activity
    // Keyed on the activity, the effect runs once for each activity instance and is disposed when
    // the screen leaves composition or the activity changes. The result of KeepScreenOnDisposable,
    // built from the same possibly null window, serves as the effect's dispose result.
    DisposableEffect(activity) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }
}
