package app.solsavio.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii
import kotlin.math.roundToInt

/** The emojis offered for reactions and for the emoji bar's row; each one appears once. */
val REACTIONS: List<String> = listOf(
    "👍", "❤️", "😂", "😮", "😢", "🔥", "😍", "👏", "🎉", "🙌",
    "🤔", "😱", "😴", "👀", "💯", "🍿", "😭", "🤣", "😡", "🥲",
)

/** What a line shows: a system line in the active language from its code and params, else its text. */
@Composable
fun lineText(line: ChatLine): String {
    val code = line.code
    if (line.kind != "system" || code == null) return line.text
    val params = line.params
    val vars = params?.keys()?.asSequence()?.map { it to params.opt(it) }?.toList().orEmpty()
    val text = t("sys.$code", *vars.toTypedArray())
    // An unknown code comes back as its key; the server's own text is shown then.
    return if (text == "sys.$code") line.text else text
}

/** The chat log, following the newest line. A long press on a message opens its reaction sheet. */
@Composable
fun ChatLog(
    messages: List<ChatLine>,
    selfName: String,
    modifier: Modifier = Modifier,
    onReply: (ChatLine) -> Unit,
    onReact: (ChatLine, String) -> Unit,
) {
    val reacting = remember { mutableStateOf<ChatLine?>(null) }
    val list = rememberLazyListState()
    // Keyed on the newest line, so the log also follows once the chat is capped and stops growing.
    LaunchedEffect(messages.lastOrNull()?.key) {
        if (messages.isNotEmpty()) list.animateScrollToItem(messages.lastIndex)
    }
    LazyColumn(modifier, state = list, content = ChatLogItemsBuilder(messages, selfName, onReply, onReact, reacting))
    reacting.value?.let { line ->
        ReactionSheet(
            onReact = { emoji -> onReact(line, emoji) },
            onReply = { onReply(line) },
            onDismiss = { reacting.value = null },
        )
    }
}

/** A system line: centred, quiet, and spaced from the line above when it starts a group. */
@Composable
internal fun SystemLine(item: ChatLine, first: Boolean) {
    Text(
        lineText(item),
        Modifier.fillMaxWidth().padding(top = if (first) 8.dp else 2.dp, bottom = 2.dp),
        color = CNor.colors.text3,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}

/**
 * A message bubble with its reply quote and reaction chips. A tap or a leftward swipe replies to
 * it; a long press calls [onLongPress]; a chip toggles that reaction for this user.
 */
@Composable
internal fun MessageRow(
    item: ChatLine,
    selfName: String,
    grouped: Boolean,
    onReply: (ChatLine) -> Unit,
    onReact: (ChatLine, String) -> Unit,
    onLongPress: () -> Unit,
) {
    val c = CNor.colors
    val mine = item.from == selfName
    val drag = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val thresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    // The gestures sit outside the offset, so the row slides under a finger that stays put.
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(item.key) { dragToReply(drag, thresholdPx, onReply, item, scope) }
            .pointerInput(item.key) { detectTapGestures(onTap = { onReply(item) }, onLongPress = { onLongPress() }) }
            .offset { IntOffset(drag.value.roundToInt(), 0) }
            .padding(top = if (grouped) 2.dp else 8.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        if (!grouped) {
            Text(
                item.from, color = if (mine) c.accentInk2 else c.text2, fontWeight = FontWeight.SemiBold,
                maxLines = 1, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(CNorRadii.md))
                .background(if (mine) c.accentWash else c.glass2)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            item.reply?.let { r ->
                Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(2.dp).height(26.dp).background(c.accent))
                    Spacer(Modifier.width(6.dp))
                    Column {
                        Text(r.from, color = c.accentInk2, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        Text(
                            lineText(ChatLine(r.from, r.text, r.at, r.kind, r.code, r.params)), color = c.text3,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Text(item.text, color = c.text, style = MaterialTheme.typography.bodyMedium)
        }
        val reactions = item.reactions.filterValues { it.isNotEmpty() }
        if (reactions.isNotEmpty()) {
            Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                reactions.forEach { (emoji, names) ->
                    val on = selfName in names
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(CNorRadii.pill))
                            .background(if (on) c.accentWash else c.glass1)
                            .clickable { onReact(item, emoji) }
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(emoji, fontSize = 13.sp)
                        Spacer(Modifier.width(3.dp))
                        Text("${names.size}", color = if (on) c.accentInk2 else c.text3, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** The long-pressed line's sheet: the reaction grid and a reply button; either choice closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReactionSheet(onReact: (String) -> Unit, onReply: () -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CNor.colors.void2) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            GroupLabel(t("room.react"), Modifier.padding(horizontal = 6.dp))
            LazyVerticalGrid(GridCells.Adaptive(48.dp), Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                items(
                    REACTIONS.size,
                    key = ReactionSheetKey<String>({ it }, REACTIONS),
                    contentType = ReactionSheetContentType<String>(ReactionSheetNoKey, REACTIONS),
                ) { i ->
                    Box(
                        Modifier.height(48.dp).clip(CircleShape).clickable { onReact(REACTIONS[i]); onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) { Text(REACTIONS[i], fontSize = 24.sp) }
                }
            }
            Spacer(Modifier.height(10.dp))
            GlassButton(t("room.reply"), Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Filled.Reply) { onReply(); onDismiss() }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** The message field with its send button; a reply target shows above it with a cancel button. */
@Composable
fun ChatComposer(
    draft: String,
    onDraftChange: (String) -> Unit,
    replyTo: ChatLine?,
    onCancelReply: () -> Unit,
    onSend: () -> Unit,
) {
    val c = CNor.colors
    Column(Modifier.fillMaxWidth()) {
        if (replyTo != null) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(3.dp).height(28.dp).clip(RoundedCornerShape(CNorRadii.pill)).background(c.accent))
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(replyTo.from, color = c.accentInk2, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    Text(lineText(replyTo), color = c.text3, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                }
                GlassIconButton(Icons.Default.Close, t("room.cancelReply"), Modifier.size(32.dp), onClick = onCancelReply)
            }
        }
        Row(
            Modifier.fillMaxWidth().groupCard(RoundedCornerShape(CNorRadii.pill)).padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BareField(draft, onDraftChange, Modifier.weight(1f), placeholder = t(if (replyTo != null) "room.replying" else "room.say"))
            Spacer(Modifier.width(8.dp))
            // A blank draft is not sent.
            GlassIconButton(
                Icons.AutoMirrored.Filled.Send, t("room.send"),
                tint = if (draft.isNotBlank()) c.accent else c.text3,
                onClick = { if (draft.isNotBlank()) onSend() },
            )
        }
    }
}
