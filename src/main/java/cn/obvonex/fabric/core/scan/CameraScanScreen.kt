/*
 * Shows a full-screen camera scanner. It asks for camera permission when missing, then binds a
 * CameraX preview and an image analyzer to the back camera and feeds each frame to an ML Kit
 * barcode scanner. The first non-blank decoded value goes through CameraScanGate before onScanned
 * is called. All camera objects live inside one DisposableEffect, and a shared disposed flag stops
 * late frames, scanner results and the provider callback from acting after teardown. Over the
 * preview sit a top bar with back button and title, a centered message for missing permission or
 * failed binding, and a bottom hint panel.
 */
package cn.obvonex.fabric.core.scan

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import cn.obvonex.fabric.ui.theme.white
import cn.obvonex.fabric.util.fabricBarcodeScanner
import cn.obvonex.fabric.util.pickScanAnalysisSize
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * 摄像头扫码：CameraX 预览 + ML Kit 解码条形码 / 二维码。
 *
 * @param onScanned 扫到的码经 [CameraScanGate] 放行后的回调。
 * @param onBack 返回键与左上角返回按钮的回调。
 */
@Composable
fun CameraScanScreen(
    onScanned: (String) -> Unit,
    onBack: () -> Unit,
    /** 连续扫码模式，交给 [CameraScanGate] 并切换标题与提示文字。 */
    continuous: Boolean = false,
    /** 自定义提示文字；为空白时不显示这段提示。 */
    hint: String = "",
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The analyzer callback is created once per effect, so it reads onScanned through this updated
    // state and always reaches the latest lambda without rebinding the camera.
    val onScannedUpdated by rememberUpdatedState(onScanned)
    // The gate is rebuilt only when continuous changes, so whatever it keeps between frames
    // survives ordinary recompositions.
    val gate = remember(continuous) { CameraScanGate(continuous) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Permission is checked once, at first composition; afterwards it changes only through the
    // launcher result below.
    var hasPermission by remember { mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    ) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
    }
    // Runs once when the screen enters composition; if the user denies, hasPermission stays false
    // and the permission message stays on screen.
    LaunchedEffect(Unit) {
        if (!hasPermission) launcher.launch(Manifest.permission.CAMERA)
    }
    BackHandler(onBack = onBack)

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (hasPermission) {
            // The same remembered PreviewView is both handed to AndroidView and used as the
            // preview's surface provider, so frames render into the visible view.
            val previewView = remember(context) { PreviewView(context) }
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            )
            // The effect exists only while hasPermission is true, and a change to previewView,
            // owner or continuous tears the camera down and binds it again.
            DisposableEffect(previewView, owner, continuous) {
                // The flag is read on the analyzer thread, in ML Kit listeners and on the main
                // thread, hence an atomic value.
                val disposed = AtomicBoolean(false)
                // A single thread analyzes one frame at a time; with KEEP_ONLY_LATEST, frames that
                // arrive while it is busy are dropped in favour of the newest.
                val executor = Executors.newSingleThreadExecutor()
                // The app's manifest has no ML Kit init provider (no manifest merger): initialise here.
                MlKitContext.initializeIfNeeded(context)
                val scanner = fabricBarcodeScanner()
                val providerFuture = ProcessCameraProvider.getInstance(context)
                val preview =
                    Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                val analysis =
                    ImageAnalysis
                        .Builder()
                        .setTargetResolution(pickScanAnalysisSize(context))
                        .setBackpressureStrategy(
                            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST,
                        ).build()
                // Stays null until the provider future resolves on the main executor; onDispose
                // uses it to unbind the two use cases.
                var providerRef: ProcessCameraProvider? = null
                analysis.setAnalyzer(executor) { imageProxy ->
                    val mediaImage = imageProxy.image
                    // Every exit path must close the imageProxy, because ImageAnalysis delivers no
                    // further frames until the current one is closed.
                    if (mediaImage == null || disposed.get()) {
                        imageProxy.close()
                        return@setAnalyzer
                    }
                    // Passing rotationDegrees lets ML Kit decode the frame in its upright
                    // orientation whichever way the device is held.
                    val input =
                        InputImage.fromMediaImage(
                            mediaImage,
                            imageProxy.imageInfo.rotationDegrees,
                        )
                    scanner
                        .process(input)
                        .addOnSuccessListener { barcodes ->
                            if (disposed.get()) return@addOnSuccessListener
                            // Only the first barcode with a non-blank raw value counts; when a
                            // frame has none, null is still passed to the gate.
                            val raw =
                                barcodes.firstOrNull { it.rawValue?.isNotBlank() == true }?.rawValue
                            // The gate returns null to suppress a result, so only a non-null value
                            // reaches the caller.
                            val value = gate.accept(raw, SystemClock.elapsedRealtime())
                            if (value != null) onScannedUpdated(value)
                        }.addOnFailureListener { Timber.e(it, "scan failed") }
                        .addOnCompleteListener { imageProxy.close() }
                }
                providerFuture.addListener(
                    {
                        // Skips binding when the effect was disposed before the provider became
                        // ready.
                        if (disposed.get()) return@addListener
                        try {
                            providerRef = providerFuture.get()
                            // Binding to owner makes CameraX start and stop the camera with that
                            // lifecycle.
                            providerRef?.bindToLifecycle(
                                owner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                        } catch (e: Exception) {
                            Timber.e(e, "bind camera failed")
                            // Any bind failure shows this message over the black background
                            // instead of a preview.
                            errorMsg = "无法打开摄像头，请返回后重试"
                        }
                    },
                    ContextCompat.getMainExecutor(context),
                )
                // The flag is set first so in-flight callbacks bail out, then new frames are
                // stopped, the use cases unbound, the scanner closed and the executor shut down.
                onDispose {
                    disposed.set(true)
                    analysis.clearAnalyzer()
                    providerRef?.unbind(preview, analysis)
                    scanner.close()
                    executor.shutdown()
                }
            }
        }

        // One centered text covers both cases, with errorMsg shown in preference to the permission
        // message.
        if (!hasPermission || errorMsg != null) {
            Text(
                text = errorMsg ?: "需要相机权限才能扫码",
                modifier = Modifier.align(Alignment.Center),
                color = white,
                fontSize = 15.sp,
            )
        }

        // top back bar
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.55f))
                    .statusBarsPadding()
                    .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                modifier =
                    Modifier
                        .size(44.dp)
                        .clickable(onClick = onBack)
                        .padding(8.dp),
                tint = white,
            )
            // Title switches with continuous, matching the bottom instruction text.
            Text(
                text = if (continuous) "连续扫码配货" else "摄像头扫码",
                color = white,
                fontSize = 16.sp,
            )
        }

        // bottom hint
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.65f))
                    .navigationBarsPadding()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank or empty hint leaves only the fixed instruction line in the panel.
            if (hint.isNotBlank()) {
                Text(
                    text = hint,
                    color = white,
                    fontSize = 15.sp,
                )
            }
            Text(
                text =
                    if (continuous) {
                        "对准下一卷继续扫描，完成后返回配货页"
                    } else {
                        "将条码 / 二维码对准取景框"
                    },
                color = white,
                fontSize = 14.sp,
            )
        }
    }
}
