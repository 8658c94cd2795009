/*
 * Supplies the camera permission allow button's row content as a stored composable lambda, which
 * resolves its text through the formatter given at construction.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/**
 * Label of the allow button in [CameraPermissionGate].
 */
internal class CameraPermissionGateButtonLabel(private val formatString: (Int, Array<out Any>) -> String) {
    /**
     * The formatter and the allow string resource id are passed to stepText, and the result is
     * shown in one Text.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(stepText(formatString, R.string.reg_camera_allow))
    }
}
