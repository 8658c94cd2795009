/*
 * Records a video clip of bounded length from the back camera into outputFile with CameraX, under
 * a Compose overlay with a hint, a countdown and the buttons. On first composition it asks for any
 * missing camera or microphone permission. It then binds a preview and a VideoCapture use case to
 * the current lifecycle. The record button starts a recording, and a polling effect stops it
 * automatically at request.maxSec. The Finalize event either hands the file and its duration to
 * onDone or deletes it and shows a retry message. The activeRecording state drives the timer, the
 * labels, the button colour and the cancel path; onDone gets (null, 0) on cancel or when camera
 * access is denied.
 */
package com.dalvotra.app.ui.trip

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay

/**
 * Экран CameraX-записи видео.
 */
@Composable
fun VideoCaptureScreen(
    request: VideoRequest,
    outputFile: File,
    hint: String,
    soundOnLabel: String,
    soundOffLabel: String,
    retrySilentLabel: String,
    retryLabel: String,
    tooShortLabel: String,
    recordLabel: String,
    stopLabel: String,
    cancelLabel: String,
    leftLabel: (Int) -> String,
    onDone: (File?, Int) -> Unit,
) {
    val ctx = LocalContext.current
    // The lifecycle owner is what the camera binds to, so the camera opens and closes with that
    // lifecycle.
    val owner = LocalLifecycleOwner.current

    // Reads the live grant on every call rather than a cached flag, so a revocation made while the
    // screen is open is still seen.
    fun micAllowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    // Seeded from the current grant, so the launch effect below skips the dialog when the camera
    // is already allowed.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var hasAudioPermission by remember {
        // Audio is wanted only when the request asks for it and the microphone is granted. A grant
        // without request.audio still leaves this false.
        mutableStateOf(request.audio && micAllowed(ctx))
    }
    var errorText by remember { mutableStateOf<String?>(null) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        hasCameraPermission =
            perms[Manifest.permission.CAMERA] == true ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // Re-derived from the live grant rather than the result map, and again gated on
        // request.audio.
        hasAudioPermission = request.audio && micAllowed(ctx)
        if (!hasCameraPermission) {
            // Without the camera the screen cannot record, so it reports no file and zero seconds.
            onDone(null, 0)
        }
    }

    // Один раз при первом открытии запрашиваем нужные разрешения.
    LaunchedEffect(Unit) {
        // Only the missing permissions are collected. If both are held, the list is empty and no
        // dialog is launched.
        val needed = buildList {
            if (!hasCameraPermission) add(Manifest.permission.CAMERA)
            if (request.audio && !micAllowed(ctx)) add(Manifest.permission.RECORD_AUDIO)
        }
        if (needed.isNotEmpty()) {
            permLauncher.launch(needed.toTypedArray())
        }
    }

    // Remembered so the recorder and use case survive recomposition and stay the same objects
    // bound to the camera. HD is preferred; if it is unsupported, the fallback anchored at SD
    // picks a lower quality, or a higher one when none is lower. The target bitrate is about 2
    // Mbit/s.
    val recorder = remember {
        Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.HD,
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                )
            )
            .setTargetVideoEncodingBitRate(2_000_000)
            .build()
    }
    val videoCapture = remember { VideoCapture.withOutput(recorder) }

    var activeRecording by remember { mutableStateOf<Recording?>(null) }
    var secondsElapsed by remember { mutableIntStateOf(0) }
    // The wall-clock start time shared by the countdown and by the duration computed on Finalize.
    var recordStartedMs by remember { mutableStateOf(0L) }
    // Set by cancel, which has already reported (null, 0), so a later Finalize reports nothing.
    var cancelled by remember { mutableStateOf(false) }

    // Only requests the stop; the file and duration reach onDone later through the Finalize event.
    fun stop() {
        activeRecording?.stop()
        activeRecording = null
    }

    // Тикаем таймер пока идёт запись; авто-стоп на maxSec.
    LaunchedEffect(activeRecording) {
        // The effect is keyed on activeRecording, so it restarts when a recording begins and its
        // loop ends once the value turns null. The elapsed time is floored, so 2750 ms reads as 2
        // s. With a 250 ms poll, auto-stop lands at most about a quarter second past maxSec.
        while (activeRecording != null) {
            secondsElapsed = ((System.currentTimeMillis() - recordStartedMs) / 1000).toInt()
            if (secondsElapsed >= request.maxSec) {
                stop()
            }
            delay(250)
        }
    }

    // Stops any recording still running when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            activeRecording?.stop()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (hasCameraPermission) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    PreviewView(context).also { previewView ->
                        val providerFuture = ProcessCameraProvider.getInstance(context)
                        // Binding is asynchronous and runs on the main executor once the provider
                        // is ready. The factory runs once per view, so this happens once per
                        // preview.
                        providerFuture.addListener({
                            try {
                                val provider = providerFuture.get()
                                val preview = Preview.Builder().build().also {
                                    it.setSurfaceProvider(previewView.surfaceProvider)
                                }
                                // Clears earlier bindings so only this preview and video capture
                                // stay bound to the owner.
                                provider.unbindAll()
                                provider.bindToLifecycle(
                                    owner,
                                    CameraSelector.DEFAULT_BACK_CAMERA,
                                    preview,
                                    videoCapture,
                                )
                            } catch (t: Throwable) {
                                // A bind failure is only logged; errorText stays unchanged.
                                Log.e("VideoCapture", "камера не открылась", t)
                            }
                        }, ContextCompat.getMainExecutor(context))
                    }
                },
            )
        }

        // Поясняющий текст сверху.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Color(0x99000000))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(hint, color = Color.White, fontSize = 15.sp)
            Text(
                text = if (hasAudioPermission) soundOnLabel else soundOffLabel,
                color = Color(0xFFCFD8DC),
                fontSize = 13.sp,
            )
            errorText?.let {
                Text(it, color = Color(0xFFFFD166), fontSize = 14.sp)
            }
            if (activeRecording != null) {
                // Elapsed time can briefly pass maxSec before the stop takes effect, so the
                // remainder is clamped. With maxSec 60 and 61 s elapsed, it shows 0.
                val left = (request.maxSec - secondsElapsed).coerceAtLeast(0)
                Text(leftLabel(left), color = Color(0xFFFF6B6B), fontSize = 18.sp)
            }
        }

        // Кнопки снизу: отмена и старт/стоп.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color(0x99000000))
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clears activeRecording before stopping, which ends the timer loop at once. It then
            // deletes the file and reports no result, once: the recording's Finalize is ignored.
            TextButton(onClick = {
                val rec = activeRecording
                activeRecording = null
                cancelled = true
                rec?.stop()
                outputFile.delete()
                onDone(null, 0)
            }) {
                Text(cancelLabel, color = Color.White)
            }
            // Disabled without camera permission; the button is red while recording and blue
            // otherwise.
            Button(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp),
                enabled = hasCameraPermission,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (activeRecording != null) Color(0xFFD23A3A) else MEDIA_BLUE,
                ),
                onClick = {
                    if (activeRecording == null) {
                        // Removes any earlier clip so the existence and size checks on Finalize
                        // only concern this attempt.
                        outputFile.delete()
                        errorText = null
                        recordStartedMs = System.currentTimeMillis()
                        secondsElapsed = 0
                        val pending = videoCapture.output.prepareRecording(
                            ctx,
                            FileOutputOptions.Builder(outputFile).build(),
                        )
                        // Checks the live grant as well as the flag, so a microphone revoked since
                        // the flag was set does not enable audio.
                        if (hasAudioPermission && micAllowed(ctx)) {
                            pending.withAudioEnabled()
                        }
                        // Events arrive on the main executor, so the state writes below happen on
                        // the main thread. Only Finalize is handled.
                        activeRecording = pending.start(ContextCompat.getMainExecutor(ctx)) { event ->
                            when (event) {
                                is VideoRecordEvent.Finalize -> {
                                    activeRecording = null
                                    if (cancelled) return@start
                                    // Rounds to the nearest second by adding 500 ms. For example,
                                    // 1600 ms becomes 2 and 1400 ms becomes 1.
                                    val totalSec = ((System.currentTimeMillis() - recordStartedMs + 500) / 1000).toInt()
                                    // A clip counts as failed only if the event has an error and
                                    // the file is missing or under 1024 bytes. An error with a
                                    // larger file is still delivered.
                                    if (event.hasError() && (!outputFile.exists() || outputFile.length() < 1024)) {
                                        // Запись провалилась.
                                        // Короче 2 сек — запись слишком короткая.
                                        if (totalSec < 2) {
                                            outputFile.delete()
                                            // Under two rounded seconds, which means under 1.5 s
                                            // of wall time, is treated as too short.
                                            errorText = tooShortLabel
                                        } else if (hasAudioPermission) {
                                            // Писали со звуком → следующая запись пойдёт без withAudioEnabled.
                                            outputFile.delete()
                                            // Turning the flag off switches the top label to
                                            // soundOffLabel and makes the next attempt record
                                            // without audio.
                                            hasAudioPermission = false
                                            errorText = retrySilentLabel
                                        } else {
                                            // Уже было без звука → предлагаем просто повторить.
                                            outputFile.delete()
                                            // The attempt was already silent, so only a plain
                                            // retry is offered.
                                            errorText = retryLabel
                                        }
                                    } else {
                                        // The duration is capped at maxSec because rounding or a
                                        // late stop can exceed it. With maxSec 30 and 30.6 s
                                        // recorded, it reports 30.
                                        onDone(outputFile, totalSec.coerceAtMost(request.maxSec))
                                    }
                                }
                                else -> Unit
                            }
                        }
                    } else {
                        // Stops the running recording; the result then arrives via the Finalize
                        // branch above.
                        stop()
                    }
                },
            ) {
                Text(
                    text = if (activeRecording != null) stopLabel else recordLabel,
                    fontSize = 18.sp,
                )
            }
        }
    }
}
