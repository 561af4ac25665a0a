package com.renvivia.tv.ui.screens

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.renvivia.tv.BuildConfig
import com.renvivia.tv.data.model.AppUpdateManifest
import com.renvivia.tv.data.repository.TvRepository
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val UpdatePlatform = "android-tv"

/** Asks the backend for the published update; only a newer version code is offered. */
internal fun checkTvUpdate(
    scope: CoroutineScope,
    isCheckingState: MutableState<Boolean>,
    updateCheckMessageState: MutableState<String?>,
    repository: TvRepository,
    updateManifestState: MutableState<AppUpdateManifest?>,
    updateDismissedState: MutableState<Boolean>,
    loadErrorState: MutableState<String?>,
    showFeedbackWhenCurrent: Boolean
) {
    scope.launch {
        isCheckingState.value = true
        try {
            val manifest = repository.appUpdateManifest(UpdatePlatform)
            if (manifest.version_code > BuildConfig.VERSION_CODE) {
                updateManifestState.value = manifest
                updateDismissedState.value = false
                updateCheckMessageState.value = "Nueva version ${manifest.version_name} disponible."
            } else if (showFeedbackWhenCurrent) {
                updateCheckMessageState.value = "La app esta actualizada (version ${BuildConfig.VERSION_NAME})."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            updateCheckMessageState.value = "No se pudo comprobar actualizaciones: ${error.message}"
        } finally {
            isCheckingState.value = false
        }
    }
}

@Composable
internal fun TvUpdateDialog(
    scope: CoroutineScope,
    repository: TvRepository,
    manifest: AppUpdateManifest,
    updateCheckMessageState: MutableState<String?>,
    onLater: () -> Unit
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!manifest.mandatory) onLater() },
        title = { Text("Actualizacion ${manifest.version_name}") },
        text = { Text(if (manifest.mandatory) "Esta actualizacion es obligatoria." else "Hay una nueva version de la app TV.") },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    try {
                        val apk = repository.downloadApk(manifest.apk_url)
                        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
                        if (!sha256.equals(manifest.sha256, ignoreCase = true)) {
                            updateCheckMessageState.value = "La descarga no coincide con su SHA-256; no se instala."
                            return@launch
                        }
                        val file = File(context.cacheDir, "updates/tv-${manifest.version_code}.apk")
                        file.parentFile?.mkdirs()
                        file.writeBytes(apk)
                        val uri = FileProvider.getUriForFile(context, "com.renvivia.tv.fileprovider", file)
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        updateCheckMessageState.value = "No se pudo instalar la actualizacion: ${error.message}"
                    }
                }
            }) { Text("Instalar") }
        },
        dismissButton = if (manifest.mandatory) null else ({ OutlinedButton(onClick = onLater) { Text("Mas tarde") } })
    )
}
