package app.solsavio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * In-fullscreen chat overlay content. Shows the given messages in a
 * [FullscreenChatSheet]; closing the sheet only hides the overlay, the
 * caller keeps the message state.
 */
@Composable
fun FullscreenStageChatContent(
    messages: List<ChatLine>,
    selfName: String,
    onSendChat: (text: String, replyTo: ChatLine?) -> Unit,
    onReact: (target: ChatLine, emojiId: String) -> Unit,
    chatOpen: MutableState<Boolean>,
) {
    // Closing only flips chatOpen to false; messages and handlers stay with the caller, so
    // reopening shows the same list.
    FullscreenChatSheet(
        messages = messages,
        selfName = selfName,
        onSend = onSendChat,
        onReact = onReact,
        onClose = { chatOpen.value = false },
    )
}
