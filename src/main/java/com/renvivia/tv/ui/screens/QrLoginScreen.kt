package com.renvivia.tv.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.renvivia.tv.data.model.TVSessionResponse
import com.renvivia.tv.data.repository.TvRepository
import com.renvivia.tv.ui.theme.TvAccent
import com.renvivia.tv.ui.theme.TvTextMuted
import com.renvivia.tv.ui.theme.TvWarning
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Creates a pairing session, polls it until the phone app authorizes this TV, and starts a new
 * session once the current one expires.
 */
@Composable
fun QrLoginScreen(repository: TvRepository, onConnected: () -> Unit) {
    var session by remember { mutableStateOf<TVSessionResponse?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repository) {
        while (true) {
            try {
                val current = session?.takeIf { Instant.parse(it.expires_at).isAfter(Instant.now()) }
                    ?: repository.createSession().also { session = it }
                val connected = repository.pollToken(current.code)
                errorMessage = null
                if (connected) {
                    onConnected()
                    return@LaunchedEffect
                }
                delay(3_000)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                errorMessage = error.message ?: "No se pudo conectar con el servidor."
                delay(5_000)
            }
        }
    }
    val screenHeight = LocalConfiguration.current.screenHeightDp
    TvScreenBackground(modifier = Modifier.fillMaxSize()) {
        QrLoginScreenContent(
            compactHeight = screenHeight < 620,
            qrSize = (screenHeight * 0.42f).dp.coerceIn(160.dp, 300.dp),
            session = session,
            errorMessage = errorMessage
        )
    }
}

@Composable
internal fun LoginFeature(iconRes: Int, text: String) {
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvIconBadge(iconRes = iconRes, size = 46.dp, iconSize = 24.dp)
        Text(text = text, color = Color.White, fontSize = 17.sp)
    }
}

@Composable
internal fun QrLoginCardContent(
    compactHeight: Boolean,
    qrSize: Dp,
    session: TVSessionResponse?,
    errorMessage: String?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(if (compactHeight) 22.dp else 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (session == null) {
            Text("Generando codigo de vinculacion...", color = TvTextMuted, fontSize = 18.sp)
        } else {
            val matrix = remember(session.verification_uri) {
                QRCodeWriter().encode(session.verification_uri, BarcodeFormat.QR_CODE, 0, 0)
            }
            Canvas(modifier = Modifier.size(qrSize).background(Color.White)) {
                val cell = size.width / matrix.width
                for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                    if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
            Text(session.code, color = Color.White, fontSize = if (compactHeight) 34.sp else 42.sp, fontWeight = FontWeight.Bold)
            Text(
                "Caduca a las ${Instant.parse(session.expires_at).atZone(ZoneId.systemDefault()).format(TimeFormatter)}",
                color = TvTextMuted,
                fontSize = 15.sp
            )
            Text("Esperando autorizacion desde la app movil...", color = TvAccent, fontSize = 16.sp)
        }
        errorMessage?.let { Text(it, color = TvWarning, fontSize = 15.sp) }
    }
}
