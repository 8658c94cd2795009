package com.dalvotra.app.ui.registration

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvotra.app.R
import com.dalvotra.app.domain.PhotoDecode
import com.dalvotra.app.ui.fleetButtonShape
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A button that lets the user bring a photo from the gallery instead of shooting a
 * new one. The picked image is copied into `target` and then handed to [onImported];
 * if the copy fails, a toast says so.
 */
@Composable
fun GalleryButton(
    target: File,
    modifier: Modifier = Modifier,
    onImported: (File) -> Unit,
) {
    // The context serves both the toast and the label strings, so they resolve in the current
    // configuration.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null uri means the picker was dismissed, so nothing happens and no toast is shown.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The copy runs in a scope tied to this composable, so it ends when the button leaves
        // composition.
        scope.launch {
            // Only a successful copy reaches onImported. It receives the same target file, never
            // the picked uri.
            if (GalleryImport.copy(ctx, uri, target)) {
                onImported(target)
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.reg_gallery_failed), Toast.LENGTH_LONG).show()
            }
        }
    }
    OutlinedButton(
        onClick = {
            // Just images.
            launcher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        },
        modifier = modifier,
        shape = fleetButtonShape,
    ) {
        // No description, because the text label beside it already names the button.
        Icon(Icons.Filled.PhotoLibrary, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(ctx.getString(R.string.reg_from_gallery))
    }
}

/** The picked picture copied into the app's file, and that file read back upright. */
object GalleryImport {
    /** False when the picture can't be opened or written. */
    suspend fun copy(ctx: Context, uri: Uri, target: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            target.parentFile?.mkdirs()
            ctx.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
        }.isSuccess
    }

    /** Null when the file doesn't decode. */
    suspend fun bitmap(ctx: Context, file: File): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { PhotoDecode.upright(file.readBytes(), MAX_SIDE) }.getOrNull()
    }

    /** Large enough for the machine-readable zone's small letters. */
    private const val MAX_SIDE = 2400
}
