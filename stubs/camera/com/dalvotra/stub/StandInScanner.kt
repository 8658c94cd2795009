// Stand-in for the tracker scanner's camera: a host without one (Robolectric) reads the labels the
// test shows it, one label a scan, as the camera would read them off the tracker.
package com.dalvotra.stub

import com.dalvotra.app.ui.staff.ScannerStandIn
import com.dalvotra.app.ui.staff.TrackerScanner

object StandInScanner : ScannerStandIn {
    /** Labels still to be read, each the values on one label; a scan with none left is cancelled. */
    val labels = ArrayDeque<List<String>>()

    fun install() {
        labels.clear()
        TrackerScanner.standIn = this
    }

    /** Queues one label per code. */
    fun show(vararg codes: String) = codes.forEach { labels.addLast(listOf(it)) }

    override fun read(): List<String>? = labels.removeFirstOrNull()
}
