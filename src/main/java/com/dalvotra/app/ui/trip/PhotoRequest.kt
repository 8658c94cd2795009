package com.dalvotra.app.ui.trip

/**
 * A picture asked of the camera screen: kind names what it shows ("loading", "stop", "delivery"),
 * hint is shown over the preview, and onResult gets the picture's path, or null when none was taken.
 */
class PhotoRequest(
    val kind: String,
    val hint: String,
    val onResult: (String?) -> Unit,
)
