package com.dalvotra.app.ui.registration

import com.dalvotra.app.data.cnid.CnIdParser
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.data.mrz.MrzScanner
import com.dalvotra.app.data.mrz.MrzVoting
import com.dalvotra.app.data.ocr.TextOcr

/**
 * The passport MRZ frame loop: votes the parsed fields across frames, and notices
 * when a CN ID number keeps showing up under the passport lens instead.
 */
class MrzSession : ScanSession<MrzParser.Result> {
    override val total: Int = 4
    override val script: TextOcr.Script = TextOcr.Script.LATIN
    private val voting = MrzVoting()
    private var last: MrzParser.Result? = null
    private var cnIdHits = 0

    /**
     * Each frame is checked both for an MRZ and for a CN ID number, even when the MRZ parsed.
     */
    override fun feed(text: String) {
        when (val outcome = MrzScanner.fromText(text)) {
            is MrzScanner.Outcome.Parsed -> { voting.add(outcome.result); last = outcome.result }
            else -> Unit
        }
        // This count never resets within a session, so the two hits need not come from consecutive
        // frames.
        if (CnIdParser.findIdNumber(text) != null) cnIdHits++
    }

    override fun settled(): Int = voting.settledFields()
    override fun isComplete(): Boolean = voting.isComplete()
    /**
     * Stays null until at least one frame has parsed.
     */
    override fun result(): MrzParser.Result? = last?.let { voting.best(it) }
    // A CN ID number was found in at least two frames and not one MRZ was ever
    // parsed → the document under the lens is not a passport.
    override fun shouldRedirect(): Boolean = cnIdHits >= 2 && voting.framesParsed == 0
}
