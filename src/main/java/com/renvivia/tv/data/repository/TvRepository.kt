/*
 * Wraps the TV API calls and saves the access token in the token store once device authorization
 * succeeds. The APK download skips the API client and runs on its own OkHttp client on the IO
 * dispatcher.
 */
package com.renvivia.tv.data.repository

import com.renvivia.tv.BuildConfig
import com.renvivia.tv.data.api.TokenStore
import com.renvivia.tv.data.api.TvApi
import com.renvivia.tv.data.model.AppUpdateManifest
import com.renvivia.tv.data.model.CalendarCapacity
import com.renvivia.tv.data.model.TVCalendarSummary
import com.renvivia.tv.data.model.TVSessionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class TvRepository(private val api: TvApi, private val tokenStore: TokenStore) {
    suspend fun createSession(): TVSessionResponse = api.createSession()

    /**
     * Returns true only when the reply is authorized and carries a token, which is then saved. Any
     * other reply leaves the stored token unchanged, so the caller can keep polling.
     */
    suspend fun pollToken(code: String): Boolean {
        val response = api.token(code)
        if (response.status == "authorized" && response.access_token != null) {
            tokenStore.accessToken = response.access_token
            return true
        }
        return false
    }

    suspend fun tvSummary(day: String): TVCalendarSummary = api.tvSummary(day)
    suspend fun calendarCapacity(day: String): CalendarCapacity = api.calendarCapacity(day)
    suspend fun appUpdateManifest(platform: String): AppUpdateManifest = api.appUpdateManifest(platform)

    /**
     * A default client with no shared setup, so the only headers it sends are the ones downloadApk
     * adds.
     */
    private val downloadClient = OkHttpClient()

    suspend fun downloadApk(url: String): ByteArray = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        // Only downloads served by the API itself get the access token.
        if (url.startsWith(BuildConfig.API_BASE_URL.trimEnd('/'))) {
            tokenStore.accessToken?.let { builder.addHeader("Authorization", "Bearer $it") }
        }
        val request = builder.build()
        // A non-2xx status or a missing body throws IllegalStateException, and use closes the
        // response either way.
        downloadClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("No se pudo descargar APK TV (${response.code}).")
            response.body?.bytes() ?: error("Descarga APK TV vacia.")
        }
    }
}
