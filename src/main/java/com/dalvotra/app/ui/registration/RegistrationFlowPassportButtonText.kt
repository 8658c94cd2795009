package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/** Button label for passport capture path. */
@Composable
internal fun RegistrationFlowPassportButtonText(context: Context): @Composable RowScope.() -> Unit = {
    Text(registrationString(context, R.string.reg_passport))
}
