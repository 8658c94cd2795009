// Stand-in for the device microphone: a host without one (Robolectric) gets its voice recordings
// from here, written into the recorder's file as MediaRecorder would.
package com.dalvotra.stub

import com.dalvotra.app.ui.staff.VoiceRecorder

object StandInMicrophone {
    fun install() {
        VoiceRecorder.standIn = { target -> target.writeBytes(ByteArray(4096) { (it % 251).toByte() }) }
    }
}
