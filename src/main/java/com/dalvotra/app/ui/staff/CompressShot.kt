package com.dalvotra.app.ui.staff

import com.dalvotra.app.domain.MediaCompress
import java.io.File

// Compresses the captured photo.
internal suspend fun compressShot(file: File): File = MediaCompress.photo(file)
