/*
 * Composable join form that keeps a room code and a password in local remembered state and hands
 * them, with a display name, to onJoin. The incoming JoinState decides the action area. Failed
 * shows its message above the submit button, and Connecting swaps the button for a spinner row. A
 * Paste action fills the code, and sometimes the password, from the clipboard's first item.
 * CNorButton is a separate full-width wrapper around PrimaryButton.
 */
package app.solsavio.mobile.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor

@Composable
fun JoinScreen(
    state: JoinState,
    defaultName: String,
    onBack: () -> Unit,
    onJoin: (String, String, String) -> Unit,
) {
    val c = CNor.colors
    val context = LocalContext.current
    // Both fields are held with remember, so they survive recomposition and JoinState changes but
    // start empty each time the screen enters composition.
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // While Connecting the submit button is not composed, so onJoin cannot be fired again until
    // the state leaves Connecting.
    val connecting = state is JoinState.Connecting
    // The join form has no name field; the name comes from defaultName.
    val canSubmit = code.isNotBlank()

    // The error, spinner and submit button go in the content slot, and the input groups go in the
    // trailing lambda.
    FormScaffold(
        eyebrow = t("join.step"),
        title = t("join.title"),
        onBack = onBack,
        content = {
            if (state is JoinState.Failed) {
                // Failed is not Connecting, so the submit button still shows below the message and
                // the user can retry with the same fields.
                FormError(state.message)
                Spacer(Modifier.height(12.dp))
            }
            if (connecting) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = c.accent,
                        strokeWidth = 2.5.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    // The spinner row reuses the screen title string as its label.
                    Text(
                        t("join.title"),
                        style = MaterialTheme.typography.labelLarge,
                        color = c.text2,
                    )
                }
            } else {
                // Only the code gates the button; an empty password is passed as "". A blank
                // defaultName such as "  " is sent as "Guest".
                PrimaryButton(
                    text = t("join.submit"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                    onClick = { onJoin(
                        code,
                        defaultName.ifBlank { "Guest" },
                        password,
                    ) },
                )
            }
        },
    ) {
        FormGroup {
            // Label row: "Room code" at the start and a Paste button at the end, which pastes
            // the room code or invite found on the clipboard (ROOM:passcode form included).
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        t("join.roomCode"),
                        style = MaterialTheme.typography.labelSmall,
                        color = c.text3,
                    )
                    // Borderless text and icon button (not an outlined pill), with no click ripple.
                    Row(
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // The clipboard is read only on tap, not when the screen opens.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                            // Empty when there is no clip, the clip has zero items, or its first
                            // item has no text; otherwise the text is trimmed.
                            val clip = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)?.text?.toString()?.trim().orEmpty()
                            if (clip.isNotEmpty()) {
                                // Group 1 is a run without whitespace or colons, and the optional
                                // group 2 is everything after the first colon. For "abc12:pw:x"
                                // the code is "ABC12" and the password is "pw:x".
                                val m = Regex("^([^\\s:]+)(?::(.+))?$").find(clip)
                                if (m != null) {
                                    // Unlike typed input, pasted text is only upper-cased and not
                                    // filtered, so "ab-12" is set as "AB-12".
                                    code = m.groupValues[1].uppercase()
                                    // An unmatched optional group yields "", so a clip with no
                                    // colon part leaves any password already typed in place.
                                    if (m.groupValues[2].isNotEmpty()) password = m.groupValues[2]
                                } else {
                                    // Reached when the clip has whitespace before any colon or
                                    // ends in a bare colon. For example, "ab cd" becomes "AB CD"
                                    // and "abc:" becomes "ABC:".
                                    code = clip.uppercase()
                                }
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.ContentPaste,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = c.accentInk2,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            t("join.paste"),
                            style = MaterialTheme.typography.labelSmall,
                            color = c.accentInk2,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                BareField(
                    value = code,
                    // The room code is upper-cased and keeps only letters and digits.
                    onValueChange = { code = it.uppercase().filter { ch -> ch.isLetterOrDigit() } },
                    placeholder = "──────",
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
            }
        }
        // The password is stored exactly as typed, with no trimming or case change.
        FormGroup(label = t("join.password")) {
            FormRow(
                label = t("join.password"),
                value = password,
                onValueChange = { password = it },
                mono = true,
            )
        }
    }
}

/**
 * Full-width PrimaryButton that is enabled unless the caller passes false.
 */
@Composable
fun CNorButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    PrimaryButton(text, Modifier.fillMaxWidth(), enabled = enabled, onClick = onClick)
}
