/*
 * Renders the blocking page for a startup gate result. It picks the title and body keys from the
 * result's reason through copyKeys, then draws either the update card or the plain message column.
 * The caller owns all behaviour through three callbacks: onRetry from the plain layout's button,
 * onAcceptUpdate from the card, and onDecline from either the corner close button or the card's
 * decline button. Nothing is remembered between recompositions, so the page is rebuilt entirely
 * from gate.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.net.GateReason
import app.solsavio.mobile.net.GateResult
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

/** Title + body message keys for a gate `reason`; any other reason gets the checking copy. */
private fun copyKeys(reason: GateReason): Pair<String, String> = when (reason) {
    // Only these three reasons get their own copy. CHECKING, and any reason not matched here,
    // falls to the else branch, so a reason with no branch shows the checking text.
    GateReason.OFFLINE -> "gate.offlineTitle" to "gate.offlineBody"
    GateReason.DISABLED -> "gate.disabledTitle" to "gate.disabledBody"
    GateReason.UPDATE_REQUIRED -> "gate.updateRequiredTitle" to "gate.updateRequiredBody"
    else -> "gate.checkingTitle" to "gate.checkingBody"
}

/**
 * Centred full-bleed gate page for a startup gate result. A non-blank
 * [GateResult.message] replaces the localized body copy.
 *
 * [GateReason.CHECKING] shows the plain checking copy with no action.
 * [GateReason.UPDATE_REQUIRED] swaps the centred-button layout for a confirm
 * card with decline and accept-update actions.
 */
@Composable
fun GateScreen(
    gate: GateResult,
    onRetry: () -> Unit,
    onAcceptUpdate: () -> Unit,
    onDecline: () -> Unit,
) {
    val colors = CNor.colors
    // Destructures the Pair, so OFFLINE gives titleKey "gate.offlineTitle" and bodyKey
    // "gate.offlineBody".
    val (titleKey, bodyKey) = copyKeys(gate.reason)
    // The two flags compare against different constants, so at most one is true. isUpdate chooses
    // the layout, while isChecking only hides the retry button in the plain layout.
    val isChecking = gate.reason == GateReason.CHECKING
    val isUpdate = gate.reason == GateReason.UPDATE_REQUIRED

    Atmosphere {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // A dismiss control, except for the update prompt which has its own
            // explicit decline button in the card body instead.
            if (!isUpdate) {
                // The button is aligned to the Box's top-end corner, apart from the centred
                // content. For CHECKING it still shows and calls onDecline, so even the checking
                // page can be dismissed.
                GlassIconButton(
                    icon = Icons.Filled.Close,
                    contentDescription = t("win.close"),
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 20.dp, end = 20.dp),
                    onClick = onDecline,
                )
            }

            if (isUpdate) {
                // Centred card using the shared glassPanel chrome.
                val cardShape = RoundedCornerShape(CNorRadii.lg)
                // The padding comes after glassPanel, so the 24dp inset sits inside the panel
                // chrome rather than around it.
                Column(
                    modifier = Modifier
                        .widthIn(max = 340.dp)
                        .glassPanel(cardShape, 20.dp)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The clip comes before background so the accent wash fills a circle rather
                    // than the 48dp square.
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(colors.accentWash),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Download,
                            contentDescription = null,
                            tint = colors.accentInk2,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        t(titleKey),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.text,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    // A message of only whitespace counts as blank and falls back to the localized
                    // body. The lambda runs only in that case.
                    Text(
                        gate.message.ifBlank { t(bodyKey) },
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.text2,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    // Both buttons take weight 1f and split the width that remains after the 10dp
                    // gap. At the 340dp cap, minus 48dp of card padding, that leaves 292dp, so
                    // each button gets 141dp.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        GlassButton(
                            text = t("gate.updateDecline"),
                            onClick = onDecline,
                            modifier = Modifier.weight(1f),
                        )
                        PrimaryButton(
                            text = t("gate.updateAccept"),
                            onClick = onAcceptUpdate,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                // The horizontal padding comes after widthIn, so it sits inside the 320dp cap and
                // the text gets at most 272dp.
                Column(
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t(titleKey),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.text,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The same blank check as the card applies, so a server message overrides the
                    // offline or disabled body copy here too.
                    Text(
                        gate.message.ifBlank { t(bodyKey) },
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.text2,
                        textAlign = TextAlign.Center,
                    )
                    // CHECKING has no actions, just the loading copy.
                    if (!isChecking) {
                        Spacer(Modifier.height(20.dp))
                        // onRetry can only be reached from this button, which shows for every
                        // reason except CHECKING and UPDATE_REQUIRED.
                        PrimaryButton(text = t("gate.retry"), onClick = onRetry)
                    }
                }
            }
        }
    }
}
