package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/** Button label for manual entry without camera capture. */
@Composable
internal fun RegistrationFlowManualNoPhotoButtonText(context: Context): @Composable RowScope.() -> Unit = {
    Text(registrationString(context, R.string.reg_manual_no_photo))
}
