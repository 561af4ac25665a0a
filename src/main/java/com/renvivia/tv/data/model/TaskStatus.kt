/*
 * Lists four task states; Gson reads and writes each as its annotated lowercase string.
 */
package com.renvivia.tv.data.model

import com.google.gson.annotations.SerializedName

enum class TaskStatus {
    @SerializedName("pending")
    Pending,
    @SerializedName("in_progress")
    InProgress,
    @SerializedName("paused")
    Paused,
    @SerializedName("completed")
    Completed
}
