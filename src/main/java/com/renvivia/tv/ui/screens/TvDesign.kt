/*
 * Shared Compose building blocks that give TV screens one look: a layered backdrop, the brand
 * lockup, a translucent rounded panel, tinted icons and a thin divider. Each composable is
 * stateless and draws only from its parameters and the theme colours, so screens can nest them
 * freely. Callers pass size and layout through the modifier parameter, which is applied before the
 * fixed styling here.
 */
package com.renvivia.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvivia.tv.R
import com.renvivia.tv.ui.theme.TvAccent
import com.renvivia.tv.ui.theme.TvBackground
import com.renvivia.tv.ui.theme.TvBorder
import com.renvivia.tv.ui.theme.TvCard
import com.renvivia.tv.ui.theme.TvPanel
import com.renvivia.tv.ui.theme.TvPrimary
import com.renvivia.tv.ui.theme.TvTextMuted

/**
 * Shared by the panel's shadow and its surface so the shadow outline matches the clipped corners;
 * changing one radius without the other would show a mismatched shadow.
 */
private val TvLargeShape = RoundedCornerShape(22.dp)
private val TvMediumShape = RoundedCornerShape(16.dp)

@Composable
fun TvScreenBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The three background modifiers paint in chain order, each later layer over the earlier ones,
    // all behind the content.
    Box(
        modifier = modifier
            .background(TvBackground)
            .background(
                Brush.radialGradient(
                    colors = listOf(TvPrimary.copy(alpha = 0.26f), Color.Transparent),
                    center = Offset.Zero,
                    radius = 1450f,
                ),
            )
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF061831),
                        TvBackground,
                        Color(0xFF010713),
                    ),
                ),
            ),
    ) {
        content()
    }
}

@Composable
fun TvBrandLockup(
    modifier: Modifier = Modifier,
    iconSize: Dp = 58.dp,
    titleSize: TextUnit = 28.sp,
    subtitleSize: TextUnit = 9.sp,
) {
    // The default 14 dp gap separates the icon from the text column; callers scale the whole
    // lockup through iconSize, titleSize and subtitleSize together.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.brand_tv_icon),
            contentDescription = "NovaMotors TV",
            modifier = Modifier
                .size(iconSize)
                .shadow(elevation = 10.dp, shape = RoundedCornerShape(14.dp)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("NOVA", color = Color.White, fontSize = titleSize, fontWeight = FontWeight.Bold)
                Text("Motors", color = TvPrimary, fontSize = titleSize, fontWeight = FontWeight.Bold)
                // The small badge is drawn as a filled Surface so the label sits on a
                // primary-coloured chip beside the two-colour wordmark.
                Surface(
                    shape = RoundedCornerShape(7.dp),
                    color = TvPrimary,
                    border = BorderStroke(1.dp, TvAccent.copy(alpha = 0.45f)),
                ) {
                    Text(
                        text = "TV",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = (titleSize.value * 0.64f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                text = "PANEL DIARIO DEL TALLER",
                color = TvTextMuted,
                fontSize = subtitleSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            )
        }
    }
}

@Composable
fun TvGlassPanel(
    modifier: Modifier = Modifier,
    borderColor: Color = TvBorder.copy(alpha = 0.72f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shadow is applied to the caller's modifier, so any size the caller sets also bounds the
    // shadow.
    Surface(
        modifier = modifier.shadow(elevation = 10.dp, shape = TvLargeShape),
        shape = TvLargeShape,
        color = TvPanel.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, borderColor),
    ) {
        // fillMaxSize makes the column take the whole surface, and the 18 dp padding with 12 dp
        // spacing gives every panel the same inner rhythm.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
fun TvIconBadge(
    iconRes: Int,
    modifier: Modifier = Modifier,
    tint: Color = TvPrimary,
    size: Dp = 58.dp,
    iconSize: Dp = 32.dp,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        tint.copy(alpha = 0.34f),
                        TvCard.copy(alpha = 0.94f),
                    ),
                ),
                shape = TvMediumShape,
            )
            .border(1.dp, tint.copy(alpha = 0.82f), TvMediumShape),
        contentAlignment = Alignment.Center,
    ) {
        // With the defaults, a 32 dp icon in a 58 dp badge leaves 13 dp on each side.
        TvLineIcon(iconRes = iconRes, tint = tint, size = iconSize)
    }
}

@Composable
fun TvLineIcon(
    iconRes: Int,
    tint: Color = TvAccent,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    // The null description marks the icon as decorative for accessibility, and the tint filter
    // recolours every opaque pixel of the drawable to one colour.
    Image(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

@Composable
fun TvThinDivider(modifier: Modifier = Modifier) {
    // Only the height is fixed here, so the divider's width comes entirely from the caller's
    // modifier.
    Box(
        modifier = modifier
            .height(1.dp)
            .background(TvBorder.copy(alpha = 0.62f)),
    )
}
