/*
 * Carries a video capture's length limit, audio flag and result callback.
 */
package com.dalvotra.app.ui.trip

import java.io.File

class VideoRequest(
    val maxSec: Int,
    val audio: Boolean = true,
    val onResult: (File, Int) -> Unit,
)
