package com.renvivia.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson matches these lowercase wire strings; an unrecognised priority deserializes as null.
 */
enum class TaskPriority {
    @SerializedName("low")
    Low,
    @SerializedName("medium")
    Medium,
    @SerializedName("high")
    High,
    @SerializedName("urgent")
    Urgent
}
