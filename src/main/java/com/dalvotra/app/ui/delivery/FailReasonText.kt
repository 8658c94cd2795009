package com.dalvotra.app.ui.delivery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvotra.app.R

/**
 * reason is read inside the lambda, so the text follows changes. Choosing "other" shows the
 * required-comment prompt.
 */
private fun FailReasonText(reason: MutableState<String>, t: (Int, Array<Any>) -> String): @Composable () -> Unit = { Text(t(if (reason.value == "other") R.string.stop_comment_required else R.string.trip_stop_comment, emptyArray())) }
