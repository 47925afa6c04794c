/*
 * Theme state and the app theme. ThemeController keeps the UI mode and the appearance as Compose
 * state and saves both in the app's shared preferences. FenteRoTheme installs the matching Palette
 * (Monet colours from the wallpaper on Android 12+, else one of the two glass palettes) and wraps
 * MaterialTheme with the same colours.
 */
package com.fentero.toolbox.ui

import android.content.Context
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** 界面模式与外观：Compose 状态 + SharedPreferences 持久化。 */
object ThemeController {
    /**
     * load, setMode and setAppearance all read and write this one preferences file under these
     * keys. Changing any of these names silently drops the choices users have already saved.
     */
    private const val PREFS = "fentero_ui"
    private const val KEY_MODE = "ui_mode"
    private const val KEY_APPEARANCE = "appearance"

    /** 莫奈取色需要 Android 12（API 31）的动态配色。 */
    val MonetSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Both values are Compose snapshot state, so FenteRoTheme recomposes when they change. The
     * setters are private, so outside code changes them only through setMode and setAppearance,
     * which also persist them.
     */
    var mode by mutableStateOf(UiMode.GLASS)
        private set
    var appearance by mutableStateOf(Appearance.DAY)
        private set

    /** 读取保存的设置；未知或缺失的值保持默认。 */
    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored string is matched against the enum names. A missing key gives null and
        // matches nothing, so the default applies; renaming an enum entry likewise resets the
        // saved choice to the default.
        mode = UiMode.entries.firstOrNull { it.name == prefs.getString(KEY_MODE, null) } ?: UiMode.GLASS
        appearance = Appearance.entries.firstOrNull { it.name == prefs.getString(KEY_APPEARANCE, null) } ?: Appearance.DAY
    }

    fun setMode(context: Context, mode: UiMode) {
        // The state changes first and apply() writes asynchronously, so the UI switches at once
        // whether or not the write has finished.
        this.mode = mode
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
    }

    fun setAppearance(context: Context, appearance: Appearance) {
        // This mirrors setMode: it updates the state for the theme, then persists the appearance
        // under its own key.
        this.appearance = appearance
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_APPEARANCE, appearance.name).apply()
    }
}

/** 应用主题：按 ThemeController 安装 Palette，并以同一套颜色包住 MaterialTheme。 */
@Composable
fun FenteRoTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keying remember on the context runs load once per context instead of on every recomposition,
    // which would otherwise reread preferences each time.
    remember(context) { ThemeController.load(context) }
    val night = ThemeController.appearance == Appearance.NIGHT
    // MONET only takes effect when the platform supports it. A saved MONET mode on a device below
    // Android 12 falls back to the glass palette.
    val monet = ThemeController.mode == UiMode.MONET && ThemeController.MonetSupported
    // The scheme and the Palette install inside it are recomputed only when monet or night
    // changes. Palette is therefore switched as a side effect of this remember, before
    // MaterialTheme runs.
    val scheme: ColorScheme = remember(monet, night) {
        // The SDK check is repeated even though monet already implies it, so the API 31 dynamic
        // colour calls sit directly behind a version check.
        if (monet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val s = if (night) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            // Palette and MaterialTheme receive the same dynamic scheme, so the custom glass
            // widgets and the stock Material components show matching colours.
            Palette.installMonet(s, night)
            s
        } else {
            // In the glass branch, Palette gets the fixed glass colours, and a default Material
            // scheme has its main roles overwritten from the same palette. Dialogs, switches and
            // text fields then match the custom widgets.
            Palette.installGlass(night)
            val p = if (night) GlassDarkPalette else GlassPalette
            val base = if (night) darkColorScheme() else lightColorScheme()
            base.copy(
                primary = p.primary, onPrimary = p.onAccent, secondary = p.violet, tertiary = p.cyan,
                background = p.bg, onBackground = p.text, surface = p.surfaceHigh, onSurface = p.text,
                surfaceVariant = p.bgWarm, onSurfaceVariant = p.muted, outline = p.faint, outlineVariant = p.border,
                error = p.red,
            )
        }
    }
    // Everything below reads both MaterialTheme.colorScheme and Palette. Both are set above before
    // content is composed.
    MaterialTheme(colorScheme = scheme, content = content)
}

/** 柔光玻璃（日间）：浅蓝紫底、白色玻璃卡片。 */
internal val GlassPalette = ThemePalette(
    bg = Color(0xFFEEF1FB), bgWarm = Color(0xFFF7F0FA),
    cardTop = Color(0xF2FFFFFF), cardBottom = Color(0xD9F6F7FD),
    surfaceHigh = Color(0xFFFFFFFF),
    border = Color(0x1F4F5B93), borderSoft = Color(0x144F5B93),
    text = Color(0xFF1B2034), muted = Color(0xFF5C6380), faint = Color(0xFF9097B0),
    onAccent = Color(0xFFFFFFFF), primary = Color(0xFF4F6BFF), primaryDeep = Color(0xFF3949D6),
    cyan = Color(0xFF0EA5C6), violet = Color(0xFF8B5CF6), pink = Color(0xFFEC4899),
    peach = Color(0xFFFB8A5C), green = Color(0xFF10B981), amber = Color(0xFFF59E0B),
    red = Color(0xFFEF4444), shadow = Color(0x334F5B93),
    inkSoft = Color(0xFF2E3550), blob1 = Color(0xFF8FA2FF), blob2 = Color(0xFFC4A8FF),
    blob3 = Color(0xFF9BE3F2), blob4 = Color(0xFFFFC2DC),
    glassBorder = Color(0xB3FFFFFF),
    gloss = Color(0x66FFFFFF),
    controlBg = Color(0xA6FFFFFF), controlBorder = Color(0x264F5B93),
    track = Color(0x1A1B2034), inputBg = Color(0x0F1B2034),
    scrim = Color(0xDBEEF1FB),
    barTop = Color(0x6BFFFFFF), barBottom = Color(0x38F1F3FF),
)

/** 柔光玻璃（夜间）：深蓝底、半透明深色卡片。 */
internal val GlassDarkPalette = ThemePalette(
    bg = Color(0xFF0D1120), bgWarm = Color(0xFF171326),
    cardTop = Color(0xE61A2034), cardBottom = Color(0xD914192A),
    surfaceHigh = Color(0xFF1C2238),
    border = Color(0x26A5B4FC), borderSoft = Color(0x17A5B4FC),
    text = Color(0xFFE8EBF7), muted = Color(0xFFA3AAC4), faint = Color(0xFF6B7290),
    onAccent = Color(0xFFFFFFFF), primary = Color(0xFF7C8CFF), primaryDeep = Color(0xFF5A6BF0),
    cyan = Color(0xFF22D3EE), violet = Color(0xFFA78BFA), pink = Color(0xFFF472B6),
    peach = Color(0xFFFDA47A), green = Color(0xFF34D399), amber = Color(0xFFFBBF24),
    red = Color(0xFFF87171), shadow = Color(0x66000000),
    inkSoft = Color(0xFFC9CEE3), blob1 = Color(0xFF3442A8), blob2 = Color(0xFF5B2F9E),
    blob3 = Color(0xFF135E75), blob4 = Color(0xFF7A2456),
    glassBorder = Color(0x33FFFFFF),
    gloss = Color(0x0DFFFFFF),
    controlBg = Color(0x8C1C2238), controlBorder = Color(0x33A5B4FC),
    track = Color(0x1FFFFFFF), inputBg = Color(0x14FFFFFF),
    scrim = Color(0xDB0D1120),
    barTop = Color(0x9E1C2238), barBottom = Color(0x7314192A),
)
