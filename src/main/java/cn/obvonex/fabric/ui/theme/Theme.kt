/*
 * Defines the app's palette as top-level colors, repeats some of them under lowercase names, and
 * builds a light Material 3 color scheme from them. JennyWarehouseTheme applies that scheme to its
 * content, and because no dark scheme exists, the theme does not follow system dark mode.
 */
package cn.obvonex.fabric.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 品牌紫
val JennyPurple      = Color(0xFF6B4EFF)
val JennyPurpleDark  = Color(0xFF5536E0)
val JennyPurpleLight = Color(0xFFEDE9FF)

val PageBackground   = Color(0xFFF2F2F7)
val White            = Color(0xFFFFFFFF)

/**
 * Text grays get lighter as the level number rises.
 */
val TextLevel1 = Color(0xFF1A1A1A)
val TextLevel2 = Color(0xFF555555)
val TextLevel3 = Color(0xFF999999)
val TextLevel4 = Color(0xFFBBBBBB)

val JennyRed   = Color(0xFFFF3B30)
val JennyGreen = Color(0xFF34C759)
val JennyAmber = Color(0xFFFF9500)

// The names the screens import; their JVM getters are renamed, as the names above own getX().
@get:JvmName("jennyPurpleAlias") val jennyPurple = JennyPurple
/**
 * Only these nine colors have lowercase aliases, so TextLevel2, TextLevel4 and JennyPurpleDark are
 * reachable only by their capitalised names.
 */
@get:JvmName("jennyPurpleLightAlias") val jennyPurpleLight = JennyPurpleLight
@get:JvmName("jennyGreenAlias") val jennyGreen = JennyGreen
@get:JvmName("jennyAmberAlias") val jennyAmber = JennyAmber
@get:JvmName("jennyRedAlias") val jennyRed = JennyRed
@get:JvmName("pageBackgroundAlias") val pageBackground = PageBackground
@get:JvmName("textLevel1Alias") val textLevel1 = TextLevel1
@get:JvmName("textLevel3Alias") val textLevel3 = TextLevel3
@get:JvmName("whiteAlias") val white = White

/**
 * This function is renamed on the JVM because PageBackground's getter already compiles to
 * getPageBackground(), and the two signatures would otherwise clash.
 */
@JvmName("pageBackgroundColor") fun getPageBackground(): Color = PageBackground

/**
 * Roles not set here, such as secondary and tertiary, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary             = JennyPurple,
    onPrimary           = White,
    primaryContainer    = JennyPurpleLight,
    onPrimaryContainer  = JennyPurpleDark,
    background          = PageBackground,
    surface             = White,
    onSurface           = TextLevel1,
    error               = JennyRed,
)

@Composable
fun JennyWarehouseTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, typography = Typography(), content = content)
}
