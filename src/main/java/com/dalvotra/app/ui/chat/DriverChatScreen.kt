package com.dalvotra.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.dalvotra.app.R
import com.dalvotra.app.domain.DriverChatGate
import com.dalvotra.app.ui.staff.ChatRoom
import com.dalvotra.app.ui.staff.driverChatStore
import com.dalvotra.app.ui.trip.DeviceCamera
import java.io.File

/** Lends the system camera the chat's photo files (see [rememberChatCamera]) to write into. */
class ChatPhotoProvider : FileProvider(R.xml.chat_photos)

/**
 * The chat's photo hook: the system camera writes a new picture, which goes to the caller's
 * callback; a cancelled shot leaves nothing. A host without a camera uses [DeviceCamera.standIn].
 */
@Composable
fun rememberChatCamera(context: Context): ((File) -> Unit) -> Unit {
    // The file and the callback of the shot in progress.
    val pending = remember { arrayOfNulls<Pair<File, (File) -> Unit>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val (file, onFile) = pending[0] ?: return@rememberLauncherForActivityResult
        pending[0] = null
        if (taken && file.length() > 0) onFile(file) else file.delete()
    }
    return remember(launcher) {
        { onFile ->
            val file = File(File(context.filesDir, "chat_shots").apply { mkdirs() }, "shot_${System.currentTimeMillis()}.jpg")
            val standIn = DeviceCamera.standIn
            if (standIn != null) {
                if (standIn.capture(false, file) != null) onFile(file)
            } else {
                pending[0] = file to onFile
                val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.chat", file)
                launcher.launch(uri)
            }
        }
    }
}

/** The driver's chat with the dispatcher, in place of the main screen until closed. */
@Composable
fun DriverChatScreen(context: Context, onClose: () -> Unit) {
    val open = DriverChat.state.collectAsState().value as? DriverChatGate.State.Open
    val requestPhoto = rememberChatCamera(context)
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize()) {
        ChatRoom(
            context = context,
            store = driverChatStore,
            // The driver has one chat; the backend's calls take no room.
            id = 0,
            title = context.getString(R.string.chat_open),
            me = null,
            media = open?.media ?: false,
            voiceSec = open?.voiceSec ?: 180,
            requestPhoto = requestPhoto,
            onClose = onClose,
            onUnread = DriverChat::unread,
            senderName = { it.user_name },
        )
    }
}
