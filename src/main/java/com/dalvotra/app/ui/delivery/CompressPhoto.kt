package com.dalvotra.app.ui.delivery

import com.dalvotra.app.domain.MediaCompress
import java.io.File

/**
 * Wraps the path in a File. MediaCompress.photo decides the compressed output.
 */
private fun compressPhoto(path: String): File = MediaCompress.photo(File(path))
