package com.dalvotra.app.ui.staff

import android.media.MediaPlayer

import kotlinx.coroutines.flow.MutableStateFlow

/** Sohbet ses mesajları için süreç genelinde tek oynatıcı; yeni çalma öncekini durdurur. */
object ChatPlayer {
    private var player: MediaPlayer? = null

    /** Çalan mesajın kimliği; hiçbir şey çalmıyorsa null. */
    val playing = MutableStateFlow<Long?>(null)

    @Synchronized
    fun play(id: Long, source: String) {
        // Releases any earlier player first, so at most one holds native resources.
        stop()
        val p = MediaPlayer()
        player = p
        // Set before preparing, so the id shows as playing while still buffering.
        playing.value = id
        runCatching {
            p.setDataSource(source)
            p.setOnPreparedListener {
                it.start()
            }
            p.setOnCompletionListener {
                stop()
            }
            p.setOnErrorListener { _, _, _ ->
                // Hatada oynatıcı bırakılır ve çalma durumu temizlenir.
                stop()
                // True marks the error handled, so the completion listener is not also called.
                true
            }
            p.prepareAsync()
        }.onFailure {
            stop()
        }
    }

    /** Çalmayı durdurur ve oynatıcıyı bırakır; oynatıcı yoksa yalnızca durumu temizler. */
    @Synchronized
    fun stop() {
        player?.let { dead ->
            runCatching { dead.reset() }
            runCatching { dead.release() }
        }
        player = null
        playing.value = null
    }
}
