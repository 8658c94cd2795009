package com.dalvotra.app.ui.registration

import com.dalvotra.app.data.cnid.CnIdVoting
import com.dalvotra.app.data.mrz.MrzScanner
import com.dalvotra.app.data.ocr.TextOcr

/**
 * The CN ID frame loop: the front votes the number and the name, the back the expiry date. One
 * [voting] serves both sides. A passport zone under the front lens is the wrong document.
 */
class CnIdSession(private val voting: CnIdVoting, private val back: Boolean) : ScanSession<CnIdVoting> {
    override val total: Int = if (back) 1 else 2
    override val script: TextOcr.Script = TextOcr.Script.CHINESE
    private var mrzHits = 0

    override fun feed(text: String) {
        if (back) voting.addBack(text) else voting.addFront(text)
        if (!back && MrzScanner.extractMrzLines(text).size >= 2) mrzHits++
    }

    override fun settled(): Int = if (back) listOfNotNull(voting.expiry()).size else voting.frontSettled()
    override fun isComplete(): Boolean = settled() >= total
    override fun result(): CnIdVoting = voting
    override fun showWarning(): Boolean = mrzHits >= 2 && !voting.sawIdNumber()
}

/** A side with nothing to read: the frame loop settles nothing and the button takes the photo. */
class PhotoSession : ScanSession<Unit> {
    override val total: Int = 1
    override val script: TextOcr.Script = TextOcr.Script.LATIN
    override fun settled(): Int = 0
    override fun isComplete(): Boolean = false
    override fun feed(text: String) = Unit
    override fun result() = Unit
}
