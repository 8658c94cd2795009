/*
 * Runs a camera screen that feeds frames into a ScanSession and, once the session reports enough
 * settled parts, saves one photo to outputFile and passes it with the session's result to onDone.
 * Frames come either from CameraX image analysis, which bindDocumentCamera binds to the back
 * camera, or, when DeviceCamera.standIn is set, from its pictures polled on a coroutine. Every
 * analysed frame goes through onStep, which updates the progress state and may trigger a redirect
 * or the photo. A shared AtomicBoolean lets the first of the finish, redirect, gallery and manual
 * paths claim the screen, and a failed save releases it. Disposal sets that flag, stops the
 * coroutines and the analysis thread, and unbinds the camera.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import android.content.res.Configuration
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.dalvotra.app.ui.trip.DeviceCamera
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scans frames through session until session.total parts are settled, then saves a photo to
 * outputFile and calls onDone. Back calls onCancel directly, outside the single-use guard. Where
 * [DeviceCamera.standIn] is set, its pictures are the frames and the photo.
 */
@OptIn(ExperimentalGetImage::class)
@Composable
fun <R> DocumentScanScreen(
    hint: String,
    progressLabel: (done: Int, total: Int) -> String,
    holdLabel: String,
    manualLabel: String,
    backLabel: String,
    outputFile: File,
    session: ScanSession<R>,
    onDone: (File, R) -> Unit,
    onCancel: () -> Unit,
    /** Called when the frame shows a *different* document. */
    onRedirect: () -> Unit = {},
    /** Short heading above [hint]. */
    headline: String? = null,
    /** Warning shown while the frame keeps showing the wrong document. */
    warningLabel: String? = null,
    /**
     * Optional "choose from gallery" button, invoked with the chosen image file.
     * When null, no gallery button is shown.
     */
    onGallery: ((File) -> Unit)? = null,
    /**
     * What the "enter data manually" button does with the session result so far.
     * When null, a photo is taken and [onDone] is called with the result.
     */
    onManual: ((R?) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Capture callbacks, the camera provider listener and the onRedirect and finish posts all run
    // here, so onDone and onRedirect are called on the main thread.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // CameraX calls the analyzer on this thread; remember keeps one thread for the screen's
    // lifetime, and onDispose shuts it down.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val imageCapture = remember { documentImageCapture() }
    // SupervisorJob means one failing analysis coroutine does not cancel the others; the scope is
    // cancelled in onDispose.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    var settledCount by remember { mutableStateOf(0) }
    // Counts analysed frames only so the hold label can stay hidden until the first frame has been
    // read.
    var framesCount by remember { mutableStateOf(0) }
    var wrongDocument by remember { mutableStateOf(false) }
    // Single-use guard: set once the screen has finished.
    val finishedOnce = remember { AtomicBoolean(false) }
    // Read on every recomposition and captured by finish and by the effect below.
    val standIn = DeviceCamera.standIn

    // Takes the photo and reports the result; only the first call goes through.
    fun finish(result: R): Boolean {
        // compareAndSet lets exactly one caller flip false to true. For example, if two frames
        // both reach session.total and both post finish, the second call returns false here.
        if (!finishedOnce.compareAndSet(false, true)) return false
        if (standIn != null) {
            // On this path capture runs on the caller's thread; a null result reopens the guard so
            // a later settled frame can try again.
            if (standIn.capture(false, outputFile) != null) onDone(outputFile, result) else finishedOnce.set(false)
            return true
        }
        // CameraX writes the JPEG straight to outputFile, and the callback below runs on
        // mainExecutor.
        val options = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        imageCapture.takePicture(options, mainExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                onDone(outputFile, result)
            }

            override fun onError(e: ImageCaptureException) {
                e.printStackTrace()
                // A failed save doesn't move on: the guard opens again for another try.
                finishedOnce.set(false)
            }
        })
        // true means this call claimed the guard and started a capture; the save itself can still
        // fail afterwards.
        return true
    }

    // What one analysed frame changed: the bar, the warning, then a redirect or the photo.
    fun onStep(step: ScanStep) {
        // Called from scope coroutines on Dispatchers.Default, so these state writes come from
        // background threads.
        framesCount += 1
        // settled is the session's absolute count, not an increment, so it replaces the previous
        // value.
        settledCount = step.settled
        wrongDocument = step.wrongDocument
        // A redirect is checked before completion and claims the guard, so no photo follows it and
        // later frames are closed unanalysed.
        if (step.redirect && finishedOnce.compareAndSet(false, true)) {
            mainExecutor.execute { onRedirect() }
        } else if (step.settled >= session.total) {
            // With total 3, a step reporting settled 3 posts finish; a null session.result() does
            // nothing, and the next settled frame posts again.
            mainExecutor.execute { session.result()?.let { finish(it) } }
        }
    }

    // The Unit key makes this run once when the screen enters composition and dispose once when it
    // leaves.
    DisposableEffect(Unit) {
        // The stand-in camera's pictures come in as frames until the screen has finished.
        if (standIn != null) scope.launch {
            // One cache file is reused and overwritten on each poll.
            val frame = File(context.cacheDir, "scan-frame.jpg")
            while (!finishedOnce.get()) {
                // A null capture or a null bitmap skips this round, and the loop keeps polling.
                standIn.capture(false, frame)?.let { GalleryImport.bitmap(context, frame) }
                    ?.let { onStep(session.analyze(it)) }
                // delay is also a cancellation point, so scope.cancel in onDispose ends the loop.
                delay(STAND_IN_FRAME_MS)
            }
        }
        onDispose {
            // Setting the guard first makes frames still arriving close without analysis and stops
            // the polling loop.
            finishedOnce.set(true)
            scope.cancel()
            analysisExecutor.shutdown()
            // The use cases are bound to the activity's lifecycle, which outlives this screen.
            ProcessCameraProvider.getInstance(context).let { f -> if (f.isDone) runCatching { f.get().unbindAll() } }
        }
    }

    // The camera preview (shared by both orientations).
    val cameraContent: @Composable (Modifier) -> Unit = { modifier ->
        AndroidView(
            modifier = modifier.clipToBounds(),
            factory = { factoryContext ->
                PreviewView(factoryContext).apply {
                    // COMPATIBLE renders the preview through a TextureView.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    // Binding happens when the view is created; switching between the two layouts
                    // builds a new view, and the unbindAll inside bindDocumentCamera drops the
                    // earlier binding.
                    bindDocumentCamera(
                        context = factoryContext,
                        lifecycleOwner = lifecycleOwner,
                        previewView = this,
                        imageCapture = imageCapture,
                        analysisExecutor = analysisExecutor,
                        mainExecutor = mainExecutor,
                        onFrame = { frame ->
                            val mediaImage = frame.image
                            if (mediaImage != null && !finishedOnce.get()) {
                                // The frame's rotation is passed along so the analysed image
                                // matches the sensor's orientation.
                                val inputImage = InputImage.fromMediaImage(
                                    mediaImage,
                                    frame.imageInfo.rotationDegrees,
                                )
                                // The frame stays open until analyze returns, because inputImage
                                // wraps its media image. Closing it in finally lets CameraX
                                // deliver the next frame, even if analyze throws.
                                scope.launch {
                                    try {
                                        onStep(session.analyze(context, inputImage))
                                    } finally {
                                        frame.close()
                                    }
                                }
                            } else {
                                // Frames without an image, and frames after the screen has
                                // finished, are closed at once so the analysis pipeline keeps
                                // moving.
                                frame.close()
                            }
                        },
                    )
                }
            },
        )
    }

    // Shared by both layouts: an optional bold headline, then the hint.
    val headerContent: @Composable () -> Unit = {
        if (headline != null) {
            Text(
                headline,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Text(hint, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }

    // Progress is settled over total; with total 4 and settled 3 the bar shows 0.75. A total of 0
    // is shown as 0 rather than divided.
    val progressContent: @Composable () -> Unit = {
        LinearProgressIndicator(
            progress = if (session.total == 0) 0f else settledCount.toFloat() / session.total,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            progressLabel(settledCount, session.total),
            fontWeight = FontWeight.Bold,
        )
        if (wrongDocument && warningLabel != null) {
            // The wrong-document warning takes the place of the hold label while it is shown.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Text(warningLabel, modifier = Modifier.padding(12.dp))
            }
        } else if (framesCount > 0 && settledCount < session.total) {
            // Shown only after at least one frame has been analysed and while parts are still
            // unsettled.
            Text(holdLabel, fontSize = 13.sp)
        }
        if (onGallery != null) {
            // Same single-use guard as the camera path.
            GalleryButton(outputFile, Modifier.fillMaxWidth()) { chosen ->
                if (finishedOnce.compareAndSet(false, true)) onGallery(chosen)
            }
        }
        TextButton(onClick = {
            if (onManual == null) {
                // Without onManual, the manual button takes the photo with whatever result is
                // settled so far; before a first read it does nothing.
                session.result()?.let { finish(it) }
            } else if (finishedOnce.compareAndSet(false, true)) {
                // onManual can receive null if nothing has settled yet.
                onManual(session.result())
            }
        }) { Text(manualLabel) }
        TextButton(onClick = onCancel) { Text(backLabel) }
    }

    val configuration = LocalConfiguration.current
    // In landscape the preview fills the left side, and a fixed 300dp scrolling column on the
    // right holds the header and controls.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
        ) {
            cameraContent(Modifier.weight(1f).fillMaxHeight())
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                headerContent()
                progressContent()
            }
        }
    } else {
        // In portrait the header sits above the preview, which takes the remaining height, with
        // the controls below it.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                headerContent()
            }
            cameraContent(Modifier.weight(1f).fillMaxWidth())
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                progressContent()
            }
        }
    }
}

/** The stand-in camera's frame interval. */
private const val STAND_IN_FRAME_MS = 200L

/**
 * Waits for the process camera provider, then binds preview, analysis and the given imageCapture
 * to the back camera for lifecycleOwner. If that bind fails, it binds only preview and analysis.
 * All of this runs in a listener on mainExecutor.
 */
internal fun bindDocumentCamera(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    imageCapture: ImageCapture,
    analysisExecutor: Executor,
    mainExecutor: Executor,
    onFrame: (ImageProxy) -> Unit,
) {
    val providerFuture = ProcessCameraProvider.getInstance(context)
    providerFuture.addListener({
        // get() does not block here because the listener runs only after the future has completed.
        val provider = providerFuture.get()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while the previous one is still open, which is
        // why onFrame must close every frame.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { it.setAnalyzer(analysisExecutor, ImageAnalysis.Analyzer { frame -> onFrame(frame) }) }
        val bound = runCatching {
            // Unbinding first clears any use cases left from an earlier bind, for example from a
            // previous PreviewView.
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                analysis,
                imageCapture,
            )
        }
        // The fallback keeps preview and analysis running without capture. If it fails too,
        // runCatching swallows the error and nothing is bound.
        if (bound.isFailure) {
            bound.exceptionOrNull()?.printStackTrace()
            // Retry without the capture use case.
            runCatching {
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            }
        }
    }, mainExecutor)
}
