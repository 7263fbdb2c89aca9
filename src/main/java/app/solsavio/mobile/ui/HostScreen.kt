package app.solsavio.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.net.RoomRules
import app.solsavio.mobile.ui.theme.CNor

/**
 * Start a room: its name, an optional password and the four room rules. [onHost] gets the room
 * name, the host's display name ([initialName]), the password and the rules.
 */
@Composable
fun HostScreen(
    join: JoinState,
    initialName: String,
    onBack: () -> Unit,
    onHost: (String, String, String, RoomRules) -> Unit,
) {
    val c = CNor.colors
    var roomName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rules by remember { mutableStateOf(RoomRules()) }
    val opening = join is JoinState.Opening

    FormScaffold(
        eyebrow = t("host.step"),
        title = t("host.title"),
        onBack = onBack,
        content = {
            if (join is JoinState.Failed) {
                FormError(join.message)
                Spacer(Modifier.height(12.dp))
            }
            if (opening) {
                // While the room opens, the spinner stands where Create was.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = c.accent, strokeWidth = 2.5.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(t("host.opening"), style = MaterialTheme.typography.labelLarge, color = c.text2)
                }
            } else {
                PrimaryButton(
                    text = t("host.open"),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = roomName.isNotBlank(),
                    onClick = { onHost(roomName.trim(), initialName.ifBlank { "Host" }, password, rules) },
                )
            }
            FieldNote(t("host.footHint"))
        },
    ) {
        FormGroup {
            FormRow(
                label = t("host.roomName"),
                value = roomName,
                onValueChange = { roomName = it },
                placeholder = t("host.roomNamePlaceholder"),
            )
        }
        FormGroup(hint = t("host.passwordHint")) {
            FormRow(label = t("host.password"), value = password, onValueChange = { password = it }, mono = true)
        }
        FormGroup(label = t("host.rules")) {
            FormToggle(t("host.ruleControl"), t("host.ruleControlHint"), rules.everyoneControls) { rules = rules.copy(everyoneControls = it) }
            Hairline()
            FormToggle(t("host.ruleReady"), t("host.ruleReadyHint"), rules.requireReady) { rules = rules.copy(requireReady = it) }
            Hairline()
            FormToggle(t("host.ruleBuffer"), t("host.ruleBufferHint"), rules.pauseOnBuffer) { rules = rules.copy(pauseOnBuffer = it) }
            Hairline()
            FormToggle(t("host.ruleSlowest"), t("host.ruleSlowestHint"), rules.followSlowest) { rules = rules.copy(followSlowest = it) }
        }
    }
}
