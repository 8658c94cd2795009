package com.dalvotra.app.ui.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Composable-лямбды экрана доставки: иконка «назад» и подписи кнопок «−» / «+». */
object `ComposableSingletons$DeliveryScreenKt` {
    /**
     * A null content description gives accessibility services no label for this icon.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * The escape is the Unicode minus sign, not an ASCII hyphen.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("\u2212", fontSize = 20.sp)
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("+", fontSize = 20.sp)
    }
}
