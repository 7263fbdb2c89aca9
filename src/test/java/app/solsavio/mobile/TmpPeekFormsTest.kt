package app.solsavio.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import app.solsavio.mobile.data.Settings
import app.solsavio.mobile.i18n.Lang
import app.solsavio.mobile.i18n.LocalLang
import app.solsavio.mobile.ui.HostScreen
import app.solsavio.mobile.ui.JoinScreen
import app.solsavio.mobile.ui.JoinState
import app.solsavio.mobile.ui.SettingsScreen
import app.solsavio.mobile.ui.theme.CNorTheme
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h1100dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TmpPeekFormsTest {
    private fun shot(name: String, lang: Lang, body: @androidx.compose.runtime.Composable () -> Unit) {
        val ctl = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val a = ctl.get()
        a.setContent {
            CNorTheme(true, lang.rtl) {
                CompositionLocalProvider(LocalLang provides lang, LocalLayoutDirection provides if (lang.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr) { body() }
            }
        }
        repeat(20) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val root: View = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("/tmp/peek-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun peek() {
        shot("host", Lang.EN) { HostScreen(JoinState.Failed("bad-password"), "Ann", {}, { _, _, _, _ -> }) }
        shot("hostOpening", Lang.EN) { HostScreen(JoinState.Opening, "Ann", {}, { _, _, _, _ -> }) }
        shot("settings", Lang.EN) { SettingsScreen(Settings(), "0.3.12", {}, {}, {}, {}, {}) }
        shot("settingsFa", Lang.FA) { SettingsScreen(Settings(), "0.3.12", {}, {}, {}, {}, {}) }
        shot("join", Lang.EN) { JoinScreen(JoinState.Failed("bad-password"), "Ann", {}, { _, _, _ -> }) }
    }
}
