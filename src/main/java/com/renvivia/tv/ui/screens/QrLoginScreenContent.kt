/*
 * Builds the QR login screen as a two-column row. The left column holds the brand lockup, an
 * accent divider, the title, a tagline and three instruction rows. The right pane centres an
 * elevated card and hands the QR and status display to QrLoginCardContent. compactHeight switches
 * most paddings, gaps, font sizes and the card's width limits between a tighter and a roomier
 * value. session, qrSize and errorMessage pass to the card unchanged.
 */
package com.renvivia.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvivia.tv.R
import com.renvivia.tv.data.model.TVSessionResponse
import com.renvivia.tv.ui.theme.TvAccent
import com.renvivia.tv.ui.theme.TvCard

/**
 * Declared on BoxScope, so it can only be called from inside a Box's content lambda.
 */
@Composable
internal fun BoxScope.QrLoginScreenContent(
    compactHeight: Boolean,
    qrSize: androidx.compose.ui.unit.Dp,
    session: TVSessionResponse?,
    errorMessage: String?
) {
    // With compactHeight the row gets 58dp side padding, 36dp top and bottom and a 58dp gap
    // between columns; without it those become 76dp, 54dp and 82dp.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (compactHeight) 58.dp else 76.dp, vertical = if (compactHeight) 36.dp else 54.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compactHeight) 58.dp else 82.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 1.06 and 0.94 add up to 2, so this column takes 53% of the width left after
        // padding and the gap, and the card pane takes 47%.
        Column(
            modifier = Modifier
                .weight(1.06f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            TvBrandLockup(
                iconSize = if (compactHeight) 64.dp else 78.dp,
                titleSize = if (compactHeight) 34.sp else 42.sp,
                subtitleSize = if (compactHeight) 9.sp else 11.sp
            )
            // The Spacer works as a 1dp horizontal rule 76% as wide as the column. Its padding
            // comes before height and background, so only the inner 1dp band is painted and the
            // 12dp and 34dp gaps stay clear.
            Spacer(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 34.dp)
                    .fillMaxWidth(0.76f)
                    .height(1.dp)
                    .background(TvAccent.copy(alpha = 0.72f))
            )
            Text(
                text = "TallerNova TV",
                color = Color.White,
                fontSize = if (compactHeight) 46.sp else 60.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (compactHeight) 50.sp else 64.sp
            )
            Text(
                text = "PANEL DIARIO DEL TALLER",
                modifier = Modifier.padding(top = 12.dp, bottom = 28.dp),
                color = TvAccent,
                fontSize = if (compactHeight) 19.sp else 24.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp
            )
            // The three instruction rows always appear in this fixed order, each with a drawable
            // icon.
            LoginFeature(R.drawable.ic_tv_phone, "Autoriza esta pantalla desde la app movil.")
            LoginFeature(R.drawable.ic_tv_qr, "Escanea el codigo QR con la app TallerNova para vincular esta TV al taller.")
            LoginFeature(R.drawable.ic_tv_calendar, "La agenda del dia se actualiza automaticamente.")
        }

        Box(
            modifier = Modifier
                .weight(0.94f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The card stays between 350dp and 430dp wide when compact, or 430dp and 560dp
            // otherwise. The shadow uses the same 24dp rounded shape as the card so the two
            // corners match.
            ElevatedCard(
                modifier = Modifier
                    .widthIn(min = if (compactHeight) 350.dp else 430.dp, max = if (compactHeight) 430.dp else 560.dp)
                    .shadow(18.dp, RoundedCornerShape(24.dp)),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.elevatedCardColors(containerColor = TvCard.copy(alpha = 0.92f))
            ) {
                // All four parameters are forwarded unchanged, so handling of a null session or a
                // non-null error happens in the card content.
                QrLoginCardContent(
                    compactHeight = compactHeight,
                    qrSize = qrSize,
                    session = session,
                    errorMessage = errorMessage
                )
            }
        }
    }
}
