package com.dalvotra.app.ui.trip

import java.io.File

/**
 * Takes a picture or a clip into a file in place of the device camera, as the system's camera app
 * would: returns the clip's length in seconds (0 for a picture), or null when nothing was taken.
 */
fun interface CameraStandIn {
    fun capture(video: Boolean, target: File): Int?
}

/** The camera the capture screens use; a host without one sets a stand-in here. */
object DeviceCamera {
    @Volatile
    var standIn: CameraStandIn? = null
}
