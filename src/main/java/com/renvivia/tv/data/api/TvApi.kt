/*
 * Declares the Retrofit endpoints as suspend functions, relative to the base URL, that return
 * Gson-decoded models.
 */
package com.renvivia.tv.data.api

import com.renvivia.tv.data.model.AppUpdateManifest
import com.renvivia.tv.data.model.CalendarCapacity
import com.renvivia.tv.data.model.TVCalendarSummary
import com.renvivia.tv.data.model.TVSessionResponse
import com.renvivia.tv.data.model.TVTokenResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface TvApi {
    @POST("auth/tv/session")
    suspend fun createSession(): TVSessionResponse

    /**
     * Retrofit URL-encodes path values, so a code containing a slash stays one path segment.
     */
    @GET("auth/tv/token/{code}")
    suspend fun token(@Path("code") code: String): TVTokenResponse

    /**
     * The same day string serves both calendar endpoints, which return a summary and capacity.
     */
    @GET("calendar/{day}/tv-summary")
    suspend fun tvSummary(@Path("day") day: String): TVCalendarSummary

    @GET("calendar/{day}/capacity")
    suspend fun calendarCapacity(@Path("day") day: String): CalendarCapacity

    @GET("app-updates/{platform}")
    suspend fun appUpdateManifest(@Path("platform") platform: String): AppUpdateManifest
}
