/*
 * Chooses a camera analysis resolution from the device's memory and builds an ML Kit barcode
 * scanner limited to a fixed list of 1D and 2D formats.
 */
package cn.obvonex.fabric.util

import android.app.ActivityManager
import android.content.Context
import android.util.Size
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode

fun pickScanAnalysisSize(context: Context): Size {
    return try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mem)
        // Integer division truncates, so a device reporting 3.8 GiB counts as 3 and gets 1280x720.
        val totalGb = mem.totalMem / (1024L * 1024L * 1024L)
        if (am.isLowRamDevice || totalGb < 4L) Size(1280, 720) else Size(1920, 1080)
    } catch (_: Exception) {
        Size(1280, 720)
    }
}

/**
 * Each call requests a new client from BarcodeScanning that detects only the formats listed here.
 */
fun fabricBarcodeScanner(): BarcodeScanner = BarcodeScanning.getClient(
    BarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_CODE_93,
            Barcode.FORMAT_CODABAR,
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E,
            Barcode.FORMAT_ITF,
            Barcode.FORMAT_DATA_MATRIX,
        )
        .build()
)
