package com.dalvotra.app.ui.staff

import kotlinx.coroutines.CompletableDeferred

/** A removal prompt: the target and the operator's yes/no answer. */
class RmAsk(val target: RmTarget, val answer: CompletableDeferred<Boolean>)
