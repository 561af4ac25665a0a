/*
 * Root composable that shows the QR login screen or the calendar screen, depending on whether a
 * token is stored. The token store, API client and repository are built once and kept across
 * recompositions. On an expired session, the API client bumps a counter on the main thread, and an
 * effect keyed on that counter clears the tokens and returns to login.
 */
package com.renvivia.tv.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.renvivia.tv.data.api.ApiClient
import com.renvivia.tv.data.api.TokenStore
import com.renvivia.tv.data.repository.TvRepository
import com.renvivia.tv.ui.screens.CalendarScreen
import com.renvivia.tv.ui.screens.QrLoginScreen
import com.renvivia.tv.ui.theme.WorkshopTvTheme

@Composable
fun TvApp() {
    val context = LocalContext.current
    val tokenStore = remember { TokenStore(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // A counter rather than a flag: each expiry changes the key (1, then 2, and so on), so the
    // effect reruns every time.
    var sessionExpiredSignal by remember { mutableIntStateOf(0) }
    // The expiry callback is posted to the main looper before it touches this Compose state.
    val api = remember { ApiClient.create(tokenStore) { mainHandler.post { sessionExpiredSignal++ } } }
    val repository = remember { TvRepository(api, tokenStore) }
    // The stored token is read only once, at first composition; after that, only the callbacks
    // below change this flag.
    var authorized by remember { mutableStateOf(tokenStore.accessToken != null) }

    /* The API client signals an expired session here; drop the tokens
       and fall back to the login screen. */
    LaunchedEffect(sessionExpiredSignal) {
        // This skips the effect's first launch, when the counter is still 0 and no expiry has
        // happened.
        if (sessionExpiredSignal > 0) {
            tokenStore.clear()
            authorized = false
        }
    }

    WorkshopTvTheme {
        if (authorized) {
            CalendarScreen(repository, tokenStore, onSignOut = { tokenStore.clear(); authorized = false })
        } else {
            QrLoginScreen(repository, onConnected = { authorized = true })
        }
    }
}
