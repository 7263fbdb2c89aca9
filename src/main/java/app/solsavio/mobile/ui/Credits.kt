/*
 * Builds the Compose credits card. Credits draws a rounded group card with a brand header and the
 * version, then two CreditRow sections split by Hairline dividers. Each row pairs an Avatar with a
 * title, a subtitle and a row of SocialButton pills taken from one of the two static link lists.
 * Tapping a pill passes only that link's url to the caller's onOpen, so how it opens is up to the
 * caller. A rights line with the current year sits under the card, and labels come from t so they
 * follow the active translation.
 */
package app.solsavio.mobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.solsavio.mobile.R
import app.solsavio.mobile.i18n.t
import app.solsavio.mobile.ui.theme.CNor
import app.solsavio.mobile.ui.theme.CNorRadii

import java.util.Calendar

/**
 * Each SocialLink holds a translation key, an icon, a brand tint used only on the icon, and the
 * url handed to onOpen. The list order is the button order in the row.
 */
private val CREATOR_LINKS = listOf(
    SocialLink("about.telegram", Icons.Default.Send, Color(0xFF2AABEE), "https://telegram.example/alexsample"),
    SocialLink("about.instagram", Icons.Default.PhotoCamera, Color(0xFFE1306C), "https://instagram.example/alexsample"),
    SocialLink("about.donate", Icons.Default.Favorite, Color(0xFFFF6B6B), "https://donate.example/alexsample"),
)
/**
 * Same shape as the creator list, shown under the studio row.
 */
private val STUDIO_LINKS = listOf(
    SocialLink("about.discord", Icons.Default.Forum, Color(0xFF5865F2), "https://discord.example/samplelabs"),
    SocialLink("about.website", Icons.Default.Public, Color(0xFF5FE0A8), "https://samplelabs.example/"),
)

/** کارت اعتبارات: سازنده و استودیو با آواتار و شبکه‌های اجتماعی؛ زیرش حق‌نشر. */
@Composable
fun Credits(version: String, persian: Boolean, onOpen: (String) -> Unit) {
    val c = CNor.colors
    Column {
        Column(Modifier.fillMaxWidth().groupCard(RoundedCornerShape(CNorRadii.lg))) {
            // سربرگ برند + ورژن
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The brand name is picked by the persian flag, not through t, so it changes only
                // with that parameter.
                Text(
                    if (persian) "سی‌نور" else "CNor",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.text,
                )
                // The weighted spacer takes all the leftover width, which pushes the version text
                // to the far end of the header.
                Spacer(Modifier.weight(1f))
                Text(version, style = MaterialTheme.typography.labelSmall, color = c.text3)
            }
            Hairline()
            // The avatar is passed as a composable lambda, so CreditRow lays it out without
            // knowing its shape. Here it is circular; the studio row below uses rounded corners.
            CreditRow({ Avatar(R.drawable.sirahmadz, circle = true) }, "Alex Sample", t("about.creator"), CREATOR_LINKS, onOpen)
            Hairline()
            CreditRow({ Avatar(R.drawable.noir_studios, circle = false) }, "Sample Labs", t("about.studio"), STUDIO_LINKS, onOpen)
        }
        Spacer(Modifier.height(10.dp))
        // The year is read from Calendar on each recomposition, in the device's default time zone,
        // and filled into the "year" placeholder of the rights string.
        Text(
            t("about.rights", "year" to Calendar.getInstance().get(Calendar.YEAR)),
            style = MaterialTheme.typography.labelSmall,
            color = c.text3,
        )
    }
}

/**
 * Stacks an identity line (avatar, title, subtitle) over a row of link pills, all inside 14dp
 * padding.
 */
@Composable
private fun CreditRow(
    avatar: @Composable () -> Unit,
    title: String,
    subtitle: String,
    links: List<SocialLink>,
    onOpen: (String) -> Unit,
) {
    val c = CNor.colors
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            avatar()
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, color = c.text)
                Text(subtitle, style = MaterialTheme.typography.labelSmall, color = c.text3)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons sit on one line that does not wrap, 8dp apart. An empty list leaves an
            // empty row under the 10dp spacer.
            links.forEach { SocialButton(it, onOpen) }
        }
    }
}

/** آواتار دایره‌ای (سازنده) یا با گوشهٔ نرم (استودیو). */
@Composable
private fun Avatar(resId: Int, circle: Boolean) {
    // A null contentDescription marks the image as decorative. Crop fills the 38dp square before
    // clip cuts it to a circle or a rounded square.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = Modifier
            .size(38.dp)
            .clip(if (circle) CircleShape else RoundedCornerShape(CNorRadii.md)),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun SocialButton(link: SocialLink, onOpen: (String) -> Unit) {
    val c = CNor.colors
    // Modifier order matters here. Clip comes first so the background and the click ripple stay
    // inside the pill. Padding comes last so the whole pill, padding included, can be tapped.
    Row(
        Modifier
            .clip(RoundedCornerShape(CNorRadii.pill))
            .background(c.glass2)
            .rim(RoundedCornerShape(CNorRadii.pill))
            .clickable { onOpen(link.url) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // آیکن به رنگ برند شبکه؛ متن خنثی.
        Icon(link.icon, null, modifier = Modifier.size(15.dp), tint = link.brand)
        Spacer(Modifier.width(7.dp))
        Text(t(link.key), style = MaterialTheme.typography.labelSmall, color = c.text2)
    }
}

/**
 * A full-width 1dp separator. It is internal, so other files in the module can reuse it.
 */
@Composable
internal fun Hairline() = Box(
    Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(CNor.colors.separator),
)
