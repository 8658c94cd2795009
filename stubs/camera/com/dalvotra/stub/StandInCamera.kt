// Stand-in for the device camera: a host without one (Robolectric) gets its pictures and clips from
// here, handed back into the capture screen's file as the system's camera app would.
package com.dalvotra.stub

import android.graphics.Bitmap
import android.graphics.Color
import com.dalvotra.app.ui.trip.CameraStandIn
import com.dalvotra.app.ui.trip.DeviceCamera
import java.io.File

object StandInCamera : CameraStandIn {
    /** The picture to hand back; a small drawn JPEG while unset. */
    var picture: File? = null

    /** The length the handed-back clips claim. */
    var clipSeconds = 5

    /** Every file handed back, oldest first. */
    val taken = mutableListOf<File>()

    fun install() {
        DeviceCamera.standIn = this
    }

    override fun capture(video: Boolean, target: File): Int? {
        target.parentFile?.mkdirs()
        when {
            video -> target.writeBytes(ByteArray(8192) { (it % 251).toByte() })
            picture != null -> picture!!.copyTo(target, overwrite = true)
            else -> target.outputStream().use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                    .compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
        }
        taken += target
        return if (video) clipSeconds else 0
    }
}
