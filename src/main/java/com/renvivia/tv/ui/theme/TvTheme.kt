/*
 * Defines a fixed dark palette, maps it into a Material 3 color scheme and shape set, and
 * WorkshopTvTheme applies both to wrapped content.
 */
package com.renvivia.tv.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Hex values are ARGB, so the leading FF makes each color fully opaque.
 */
val TvBackground = Color(0xFF020A16)
val TvPanel = Color(0xFF061A33)
val TvCard = Color(0xFF0A2443)
val TvPrimary = Color(0xFF2563EB)
val TvAccent = Color(0xFF00E5FF)
val TvSuccess = Color(0xFF10B981)
val TvWarning = Color(0xFFF59E0B)
val TvMuted = Color(0xFFE5E7EB)
val TvTextMuted = Color(0xFF9AA8BE)
val TvBorder = Color(0xFF123E73)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val TvColorScheme = darkColorScheme(
    primary = TvPrimary,
    onPrimary = Color.White,
    secondary = TvAccent,
    onSecondary = Color(0xFF02111F),
    tertiary = TvSuccess,
    onTertiary = Color.White,
    background = TvBackground,
    onBackground = Color.White,
    surface = TvPanel,
    onSurface = Color.White,
    surfaceVariant = TvCard,
    onSurfaceVariant = TvMuted
)

/**
 * Every size above extraSmall uses 8dp corners, so small through extraLarge components round
 * identically.
 */
private val TvShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp)
)

@Composable
fun WorkshopTvTheme(content: @Composable () -> Unit) {
    // Typography() keeps the Material default text styles, so only colors and shapes differ from
    // the stock theme.
    MaterialTheme(
        colorScheme = TvColorScheme,
        shapes = TvShapes,
        typography = Typography(),
        content = content
    )
}
