/*
 * Deletes a file by suspending onto the IO dispatcher so the blocking delete runs off the caller's
 * thread; whether the delete succeeded is not returned.
 */
package com.dalvotra.app.ui.staff

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun discardFile(file: File) {
    withContext(Dispatchers.IO) {
        file.delete()
    }
}
