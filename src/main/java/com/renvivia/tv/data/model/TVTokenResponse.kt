/*
 * Holds a status string and token type; access_token may be null.
 */
package com.renvivia.tv.data.model

data class TVTokenResponse(
    val status: String,
    val access_token: String?,
    val token_type: String
)
