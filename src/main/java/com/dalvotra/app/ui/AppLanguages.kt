package com.dalvotra.app.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** The languages the driver can choose, each named in itself; the choice is the app's locale. */
object AppLanguages {
    val ALL: List<Pair<String, String>> = listOf(
        "ru" to "Русский",
        "uz" to "O‘zbekcha",
        "ky" to "Кыргызча",
        "zh" to "中文",
        "en" to "English",
    )

    /** The app's chosen language, or the device's while none is chosen. */
    fun current(): String = AppCompatDelegate.getApplicationLocales()[0]?.language ?: Locale.getDefault().language

    fun apply(code: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }

    fun name(code: String): String = ALL.firstOrNull { it.first == code }?.second ?: code
}

/** Content of the language button: the globe and the current language's name. */
@Composable
internal fun RowScope.languageButtonLabel() {
    Icon(Icons.Filled.Language, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(AppLanguages.name(AppLanguages.current()))
}
