/*
 * By default media limits are disabled, with zero photos and videos, video_sec 30 and audio true.
 */
package com.dalvotra.app.data.api

data class StopMediaLimitsDto(
    val enabled: Boolean = false,
    val photos: Int = 0,
    val videos: Int = 0,
    val video_sec: Int = 30,
    val audio: Boolean = true,
)
