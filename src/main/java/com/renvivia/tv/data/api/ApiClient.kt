/*
 * Builds the TvApi client from Retrofit, the configured base URL and Gson decoding. The OkHttp
 * client it uses has one interceptor. That interceptor adds the stored token as a Bearer header to
 * each request. When a request sent with a token gets a 401, it clears the token and calls
 * onUnauthorized.
 */
package com.renvivia.tv.data.api

import com.renvivia.tv.BuildConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(tokenStore: TokenStore, onUnauthorized: () -> Unit = {}): TvApi {
        return Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(httpClient(tokenStore, onUnauthorized))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TvApi::class.java)
    }

    fun httpClient(tokenStore: TokenStore, onUnauthorized: () -> Unit = {}): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val requestBuilder = chain.request().newBuilder()
                // The token is read on every request, so a token saved or cleared later applies to
                // the next call without rebuilding the client.
                val token = tokenStore.accessToken
                if (token != null) {
                    requestBuilder.addHeader("Authorization", "Bearer $token")
                }
                val response = chain.proceed(requestBuilder.build())
                // Drop a rejected token and notify the caller
                if (response.code == 401 && token != null) {
                    tokenStore.clear()
                    onUnauthorized()
                }
                return response
            }
        })
        return builder.build()
    }
}
