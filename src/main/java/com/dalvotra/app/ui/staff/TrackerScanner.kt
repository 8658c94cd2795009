/*
 * Lets a screen ask for a tracker code read off a label. TrackerScannerHost gives its content a
 * requestScan function, which either reads values at once from TrackerScanner.standIn or stores a
 * pending request that lays TrackerScanScreen over the content. That screen runs OCR on camera
 * frames in a background scope and passes the recognised lines, with the skip set, to
 * TrackerCode.pick. The first code found goes to onCode on the main thread. An AtomicBoolean
 * shared by the frame callbacks and disposal lets at most one code through, and makes frames that
 * arrive after the screen closes get closed without OCR.
 */
package com.dalvotra.app.ui.staff

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.ocr.TextOcr
import com.dalvotra.app.domain.TrackerCode
import com.dalvotra.app.ui.registration.bindDocumentCamera
import com.dalvotra.app.ui.registration.documentImageCapture
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Reads the values on the next tracker label in place of the camera; null when the scan is cancelled. */
fun interface ScannerStandIn {
    /**
     * Returning null ends the scan; a list that yields no code makes requestScan call read again.
     */
    fun read(): List<String>?
}

/** The scanner the staff screens open; a host without a camera sets a stand-in here. */
object TrackerScanner {
    /**
     * Volatile, so a value set on one thread is seen by whichever thread later calls requestScan.
     */
    @Volatile
    var standIn: ScannerStandIn? = null
}

/**
 * Hosts the tracker scanner: [content] gets requestScan(skip, onCode), which opens the camera until a
 * label gives a tracker code ([TrackerCode.pick], codes matching [skip] passed over) and hands it to onCode.
 */
@Composable
fun TrackerScannerHost(content: @Composable (requestScan: (Set<String>, (String) -> Unit) -> Unit) -> Unit) {
    // The open request, as a skip set and a callback. Non-null shows the camera overlay; both ways
    // out of TrackerScanScreen set it back to null, which removes the overlay.
    var pending by remember { mutableStateOf<Pair<Set<String>, (String) -> Unit>?>(null) }
    // Remembered once, so content gets the same function on every recomposition; standIn is read
    // on each call, not when the function is remembered.
    val requestScan = remember {
        { skip: Set<String>, onCode: (String) -> Unit ->
            val standIn = TrackerScanner.standIn
            // Without standIn the scan is asynchronous: setting pending recomposes the host and
            // opens the camera.
            if (standIn == null) pending = skip to onCode
            else while (true) {
                // With standIn the scan runs on the caller's thread, and a null read ends it
                // without calling onCode.
                val values = standIn.read() ?: break
                // Values with no code outside skip are not an answer, so the loop reads the next
                // label.
                val code = TrackerCode.pick(values, skip) ?: continue
                onCode(code)
                break
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        content(requestScan)
        pending?.let { (skip, onCode) ->
            TrackerScanScreen(skip, onCode = { pending = null; onCode(it) }, onClose = { pending = null })
        }
    }
}

/** The camera over the screen: each frame's text lines go through [TrackerCode.pick] until one gives a code. */
@OptIn(ExperimentalGetImage::class)
@Composable
private fun TrackerScanScreen(skip: Set<String>, onCode: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Hands frames to the analysis callback one at a time, but OCR runs in scope, so several
    // frames can be recognised at once; that is why found is atomic.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // SupervisorJob keeps one failing OCR coroutine from cancelling the others; the scope is
    // cancelled when the screen leaves composition.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val found = remember { AtomicBoolean(false) }
    DisposableEffect(Unit) {
        onDispose {
            // found is set before the scope is cancelled, so frames still coming from the camera
            // are closed at once instead of starting OCR.
            found.set(true)
            scope.cancel()
            analysisExecutor.shutdown()
        }
    }
    Surface(Modifier.fillMaxSize()) {
        Column {
            Text(stringResource(R.string.staff_scan_hint), Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            AndroidView(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                factory = { factoryContext ->
                    PreviewView(factoryContext).apply {
                        // Every path closes the frame exactly once: at once when there is no image
                        // or a code is already taken, otherwise in the coroutine's finally.
                        bindDocumentCamera(factoryContext, lifecycleOwner, this, documentImageCapture(), analysisExecutor, mainExecutor) { frame ->
                            val image = frame.image
                            if (image == null || found.get()) frame.close()
                            else scope.launch {
                                try {
                                    val text = runCatching {
                                        // rotationDegrees lets OCR read the frame upright; a
                                        // failing recognition is treated as empty text, so that
                                        // frame is simply passed over.
                                        TextOcr.recognize(InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees), TextOcr.Script.LATIN)
                                    }.getOrDefault("")
                                    val code = TrackerCode.pick(text.lines(), skip)
                                    // compareAndSet lets only the first frame with a code win when
                                    // several finish together; onCode is posted to the main
                                    // executor because it changes Compose state.
                                    if (code != null && found.compareAndSet(false, true)) mainExecutor.execute { onCode(code) }
                                } finally {
                                    // Closed only after OCR, because the media image must stay
                                    // valid while it is being read.
                                    frame.close()
                                }
                            }
                        }
                    }
                },
            )
            // Closing clears pending without calling onCode.
            TextButton(onClick = onClose, modifier = Modifier.padding(8.dp)) { Text(stringResource(R.string.staff_cancel)) }
        }
    }
}
