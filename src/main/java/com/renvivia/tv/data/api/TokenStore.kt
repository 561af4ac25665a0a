/*
 * Keeps the access token in the private tv_session preferences file, where ApiClient reads it per
 * request and clears it after a 401.
 */
package com.renvivia.tv.data.api

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("tv_session", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = preferences.getString(ACCESS_TOKEN, null)
        set(value) {
            // Setting null removes the key, and apply saves in the background.
            preferences.edit().putString(ACCESS_TOKEN, value).apply()
        }

    fun clear() {
        preferences.edit().remove(ACCESS_TOKEN).apply()
    }

    private companion object {
        const val ACCESS_TOKEN = "access_token"
    }
}
