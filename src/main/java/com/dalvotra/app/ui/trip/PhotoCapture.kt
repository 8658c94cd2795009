/*
 * Opens a full-screen capture dialog whenever photoRequest or videoRequest holds a request, and
 * clears that request when the capture ends. Each request gets one file under filesDir/trip_media,
 * kept for as long as the request lasts. Either DeviceCamera.standIn fills the file inside a
 * LaunchedEffect, or the CameraX screens do. A photo request is always answered, with a path or
 * with null, while a video request is answered only when a clip was taken. Dismissing the dialog
 * deletes the file before answering.
 */
package com.dalvotra.app.ui.trip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import java.io.File

/**
 * Opens the camera over everything for a waiting photo or video request and hands the file back
 * to it. A full-screen dialog, so it covers an open sheet and leaves the screen below composed.
 */
@Composable
fun CaptureScreens(photoRequest: MutableState<PhotoRequest?>, videoRequest: MutableState<VideoRequest?>) {
    val context = LocalContext.current
    // The dialog stays up while the request is set; done clears it before calling back, so the
    // dialog goes away at the next recomposition.
    photoRequest.value?.let { request ->
        val file = remember(request) { mediaFile(context, request.kind, "jpg") }
        // The file's path is handed on when a file was taken; null tells the requester nothing
        // was.
        val done: (File?) -> Unit = { taken -> photoRequest.value = null; request.onResult(taken?.path) }
        // Back or a tap outside deletes whatever was written to the file and answers the request
        // with null.
        CaptureDialog({ file.delete(); done(null) }) {
            val standIn = DeviceCamera.standIn
            if (standIn != null) {
                // Keyed on the request, so capture runs once per request and not on every
                // recomposition; a null result means nothing was taken, and null is passed on.
                LaunchedEffect(request) { done(file.takeIf { standIn.capture(false, file) != null }) }
            } else {
                PhotoCaptureScreen(request, file, tripPanelString(context, R.string.photo_take), tripPanelString(context, R.string.trip_cancel), done)
            }
        }
    }
    videoRequest.value?.let { request ->
        val file = remember(request) { mediaFile(context, "stop", "mp4") }
        // Unlike a photo request, a video request gets no call when nothing was taken; it is only
        // cleared.
        val done: (File?, Int) -> Unit = { taken, seconds ->
            videoRequest.value = null
            if (taken != null) request.onResult(taken, seconds)
        }
        CaptureDialog({ file.delete(); done(null, 0) }) {
            val standIn = DeviceCamera.standIn
            if (standIn != null) {
                // A null seconds value means no clip, so the file is not handed on and the length
                // becomes 0, which done ignores.
                LaunchedEffect(request) { standIn.capture(true, file).let { seconds -> done(file.takeIf { seconds != null }, seconds ?: 0) } }
            } else {
                // Every label is resolved here, so VideoCaptureScreen gets plain strings;
                // leftLabel formats R.string.video_left with the number it is given.
                VideoCaptureScreen(
                    request = request,
                    outputFile = file,
                    hint = tripPanelString(context, R.string.video_hint),
                    soundOnLabel = tripPanelString(context, R.string.video_sound_on),
                    soundOffLabel = tripPanelString(context, R.string.video_sound_off),
                    retrySilentLabel = tripPanelString(context, R.string.video_retry_silent),
                    retryLabel = tripPanelString(context, R.string.video_retry),
                    tooShortLabel = tripPanelString(context, R.string.video_too_short),
                    recordLabel = tripPanelString(context, R.string.video_record),
                    stopLabel = tripPanelString(context, R.string.video_stop),
                    cancelLabel = tripPanelString(context, R.string.trip_cancel),
                    leftLabel = { left -> tripPanelString(context, R.string.video_left, left) },
                    onDone = done,
                )
            }
        }
    }
}

@Composable
private fun CaptureDialog(onCancel: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog take the whole screen width instead of the
    // platform's dialog width, so the black Box fills the screen behind the camera.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) { content() }
    }
}

/** A new file for a picture or clip of the given kind, in the app's own storage. */
private fun mediaFile(context: Context, kind: String, extension: String): File =
    File(context.filesDir, "trip_media").apply { mkdirs() }
        .let { File(it, "${kind}_${System.currentTimeMillis()}.$extension") }

/** CameraX picture from the back camera into outputFile, with the request's hint over the preview. */
@Composable
fun PhotoCaptureScreen(
    request: PhotoRequest,
    outputFile: File,
    shootLabel: String,
    cancelLabel: String,
    onDone: (File?) -> Unit,
) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Read once at first composition; after that only the permission result changes it.
    var hasCameraPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission = granted
        // A denial ends the capture with null, which closes the dialog.
        if (!granted) onDone(null)
    }
    // Asks only when the permission is missing, and only once per screen.
    LaunchedEffect(Unit) { if (!hasCameraPermission) permLauncher.launch(Manifest.permission.CAMERA) }
    // Remembered so the same use case is the one bound to the camera in the factory and the one
    // the button shoots with.
    val imageCapture = remember { ImageCapture.Builder().build() }
    // True from a button press until the picture is saved or fails, so a second press cannot start
    // another capture.
    var shooting by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        if (hasCameraPermission) {
            // The factory runs once per AndroidView, so the camera is bound once for each screen.
            AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
                PreviewView(context).also { view ->
                    val future = ProcessCameraProvider.getInstance(context)
                    // The listener runs on the main thread once the camera provider is ready.
                    future.addListener({
                        runCatching {
                            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                            // unbindAll first releases use cases bound earlier, for example by a
                            // previous capture screen, then binds the preview and imageCapture to
                            // owner's lifecycle; any failure is only logged.
                            future.get().run { unbindAll(); bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture) }
                        }.onFailure { Log.e("PhotoCapture", "camera did not open", it) }
                    }, ContextCompat.getMainExecutor(context))
                }
            })
        }
        // The 0x99 alpha darkens the strip over the preview so the white hint stays readable.
        Text(
            request.hint,
            color = Color.White,
            fontSize = 15.sp,
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0x99000000)).padding(16.dp),
        )
        Row(Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color(0x99000000)).padding(16.dp)) {
            TextButton(onClick = { onDone(null) }) { Text(cancelLabel, color = Color.White) }
            // Enabled only with the camera permission and while no capture is running.
            Button(
                modifier = Modifier.weight(1f).height(56.dp),
                enabled = hasCameraPermission && !shooting,
                onClick = {
                    shooting = true
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(outputFile).build(),
                        ContextCompat.getMainExecutor(ctx),
                        object : ImageCapture.OnImageSavedCallback {
                            // Success closes the screen through onDone, so shooting is not reset.
                            override fun onImageSaved(output: ImageCapture.OutputFileResults) = onDone(outputFile)
                            override fun onError(exception: ImageCaptureException) {
                                Log.e("PhotoCapture", "picture not taken", exception)
                                // A failed picture turns the button back on so the driver can try
                                // again.
                                shooting = false
                            }
                        },
                    )
                },
            ) { Text(shootLabel, fontSize = 18.sp) }
        }
    }
}
