/*
 * Holds one update manifest as Gson decodes it, with field names matching the JSON keys exactly.
 */
package com.renvivia.tv.data.model

data class AppUpdateManifest(
    val channel: String,
    val platform: String,
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val sha256: String,
    val mandatory: Boolean,
    val release_notes_url: String?
)
