package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffCandidateDto
import kotlinx.coroutines.CompletableDeferred

/**
 * A code with several matching candidates: the user picks one.
 * [answer] completes with the chosen candidate.
 */
class RmPick(
    val code: String,
    val candidates: List<StaffCandidateDto>,
    val answer: CompletableDeferred<StaffCandidateDto?>,
)
