package com.dalvotra.app.domain

/**
 * Логика device-login'а планшетов: чистый object без android/network, как StaffText.
 */
object StaffDevice {
    /** Байты → hex-строка client-ключа. */
    fun keyFrom(bytes: ByteArray): String = buildString {
        // Masking drops the sign, so byte -1 gives "ff" and not "ffffffff". Each byte gives two
        // characters, so 16 bytes give 32, the shortest key valid() accepts.
        bytes.forEach { append("%02x".format(it.toInt() and 0xff)) }
    }

    /** Клиентская проверка формы ключа: 32..128 символов из [a-zA-Z0-9_-]. */
    fun valid(key: String?): Boolean {
        if (key == null || key.length !in 32..128) return false
        return key.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
    }

    /**
     * Имя для staff-экрана: «Samsung Galaxy Tab A» (без дубля бренда) с
     * заглавной; пусто/пробелы → «Android»; не длиннее 80 символов.
     */
    fun name(manufacturer: String?, model: String?): String {
        val man = (manufacturer ?: "").trim()
        val cap = if (man.isEmpty()) man
            else man[0].uppercase() + man.substring(1)
        val mod = (model ?: "").trim()
        val joined = when {
            mod.isEmpty() -> cap
            // Case-insensitive, so brand "Samsung" with model "samsung SM-T" shows the model
            // alone.
            cap.isEmpty() || mod.startsWith(cap, ignoreCase = true) -> mod
            else -> "$cap $mod"
        }
        // The 80-character cap also applies to the fallback and to the brand alone.
        return joined.ifEmpty { "Android" }.take(80)
    }
}
