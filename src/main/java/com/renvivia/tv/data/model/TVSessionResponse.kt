/*
 * Carries a session code, a verification URI and an expiry time.
 */
package com.renvivia.tv.data.model

data class TVSessionResponse(
    val code: String,
    val verification_uri: String,
    val expires_at: String
)
