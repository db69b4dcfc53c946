package cn.obvonex.fabric.core.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.device.ScanManager
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import timber.log.Timber

/**
 * Listens for PDA / handheld scanner broadcasts and publishes scan content
 * on [scans]. Covers the vendor intent actions listed in [VENDOR_ACTIONS].
 *
 * Usage:
 *   scanManager.setCustomAction("android.intent.ACTION_DECODE_DATA") // optional extra action
 *   scanManager.register()
 *   scanManager.unregister()
 */
@Singleton
class PdaScanManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var receiver: BroadcastReceiver? = null
    private var customAction: String? = null

    private val _scans = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** 扫码事件流。 */
    val scans: SharedFlow<String> = _scans.asSharedFlow()

    /** Emit a scan; blank input is ignored. */
    fun emit(raw: String?) {
        val clean = raw?.trim().orEmpty()
        if (clean.isEmpty()) return
        Timber.d("PDA scan: %s", clean)
        _scans.tryEmit(clean)
    }

    /** Set a custom action to listen on (in addition to known vendor actions). */
    fun setCustomAction(action: String?) {
        customAction = action?.takeIf { it.isNotBlank() }
    }

    /**
     * 尝试把厂商 ScanManager 切到广播输出模式; 没有该服务的设备会抛异常, 此时回退到摄像头/通用广播。
     */
    @Suppress("DEPRECATION")
    private fun ensureVendorBroadcastMode() {
        try {
            val sm = ScanManager()
            sm.switchOutputMode(0) // 0 = broadcast (vs 1 = keyboard wedge)
            try {
                sm.setPropertyInts(intArrayOf(0x06, 0x07), intArrayOf(1, 1)) // beep+vibrate
            } catch (_: Throwable) { }
            ScanFeedback.hasVendorScanner = true // 挂载即表明有扫枪 → 关蜂鸣
            Timber.d("Vendor ScanManager: broadcast mode + beep/vibrate on")
        } catch (e: Throwable) {
            ScanFeedback.hasVendorScanner = false // 无扫枪 → 由本应用自己蜂鸣
            Timber.d("No vendor ScanManager (not a 邦讯/优博讯 PDA) → camera/generic broadcast fallback: %s", e.javaClass.simpleName)
        }
    }

    /** Register the BroadcastReceiver. */
    fun register() {
        if (receiver != null) return
        ensureVendorBroadcastMode()
        val rcv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                val raw = extractBarcode(intent)
                emit(raw)
            }
        }
        val actions = VENDOR_ACTIONS.keys + listOfNotNull(customAction)
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        try {
            // Android 13+ requires an explicit export flag; scanner broadcasts come from other apps
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(rcv, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(rcv, filter)
            }
            receiver = rcv
            Timber.d("PdaScanManager registered %d actions", filter.countActions())
        } catch (e: Exception) {
            Timber.e(e, "PdaScanManager register failed")
        }
    }

    /** Unregister the BroadcastReceiver. */
    fun unregister() {
        receiver?.let {
            // unregisterReceiver 在已注销时会抛异常, 这里忽略
            runCatching { context.unregisterReceiver(it) }
        }
        receiver = null
    }

    private fun extractBarcode(intent: Intent): String? {
        val action = intent.action
        val keys = VENDOR_ACTIONS[action]
        if (keys != null) {
            // First pass: known vendor field names (string OR bytes)
            for (k in keys) {
                intent.getStringExtra(k)?.takeIf { it.isNotBlank() }?.let { return it }
                intent.getByteArrayExtra(k)?.let { return it.toString(Charsets.UTF_8).trim() }
            }
        }
        // Second pass: scan all extras for string OR bytearray blobs whose length looks like a barcode
        intent.extras?.let { b ->
            for (k in b.keySet()) {
                val v = b[k]
                when (v) {
                    is String -> if (v.isNotBlank() && v.length in 2..256) return v
                    is ByteArray -> if (v.isNotEmpty()) return v.toString(Charsets.UTF_8).trim()
                }
            }
        }
        return null
    }

    companion object {
        /** 已知 PDA 厂商广播动作 → 数据字段。新增 PDA 时只需把真实 action 加到这里。 */
        val VENDOR_ACTIONS: Map<String, List<String>> = mapOf(
            "android.intent.ACTION_DECODE_DATA"                    to listOf("barcode_string", "barcode"),
            "nlscan.action.SCANNER_RESULT"                         to listOf("SCAN_BARCODE1", "SCAN_BARCODE2", "scannerdata"),
            "com.honeywell.decode.intent.action.SCANNER_RESULT"    to listOf("SCAN_RESULT", "data"),
            "android.intent.action.SCANRESULT"                     to listOf("value", "us.value"),
            "com.android.server.scannerservice.broadcast"          to listOf("scannerdata"),
            "com.android.action.GETDATA_FROM_UART"                 to listOf("uart_data"),
            "com.barcode.sendBroadcast"                            to listOf("barcode", "data"),
            "com.scanner.broadcast"                                to listOf("data", "barcode"),
            "com.symbol.datawedge.api.RESULT_ACTION"               to listOf("com.symbol.datawedge.data_string"),
            "com.zebra.datawedge.scan"                             to listOf("com.symbol.datawedge.data_string", "data"),
        )
    }
}
