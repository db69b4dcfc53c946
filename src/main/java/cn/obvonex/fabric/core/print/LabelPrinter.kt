/*
 * Drives a paired Bluetooth label printer: it picks a bonded device, opens a pipe to it, and
 * prints one roll label as TSPL commands. The open pipe is shared state. connect replaces it,
 * disconnect drops it, and printRollLabel reuses it after ensureConnected has reconnected to the
 * remembered printer. The label size and the last successful MAC address and name are kept in
 * shared preferences. Calls that can fail return null on success and a message on failure.
 */
package cn.obvonex.fabric.core.print

import android.bluetooth.BluetoothManager
import android.content.Context
import com.sybero.sdk.beans.ResultCode
import com.sybero.sdk.command.sender.TSPL
import com.sybero.sdk.connection.BluetoothPipe
import com.sybero.sdk.connection.Pipe
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

@Singleton
class LabelPrinter @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs = context.getSharedPreferences("pda_printer", Context.MODE_PRIVATE)
    private val dotPerMm = 8 // 203 dpi ≈ 8 dot/mm

    var labelWidthMm = prefs.getInt("w_mm", 40); private set
    var labelHeightMm = prefs.getInt("h_mm", 30); private set

    fun setLabelSize(wMm: Int, hMm: Int) {
        // Out-of-range sizes are clamped rather than rejected, so setLabelSize(10, 200) stores 20
        // by 100 mm.
        labelWidthMm = wMm.coerceIn(20, 100); labelHeightMm = hMm.coerceIn(15, 100)
        prefs.edit().putInt("w_mm", labelWidthMm).putInt("h_mm", labelHeightMm).apply()
    }

    @Volatile
    private var pipe: Pipe? = null
    private val _connected = MutableStateFlow<String?>(null)
    val connected = _connected.asStateFlow()
    /**
     * Checks the pipe's live state, whereas the connected flow only holds the name set by the last
     * successful connect.
     */
    fun isConnected() = pipe?.isConnected == true
    val savedMac: String? get() = prefs.getString("mac", null)
    val savedName: String? get() = prefs.getString("name", null)

    fun bondedDevices(): List<BtPrinter> {
        // An empty list is returned when the device has no Bluetooth service or adapter, or when
        // reading bonded devices throws SecurityException.
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return emptyList()
        val adapter = mgr.adapter ?: return emptyList()
        return try {
            adapter.bondedDevices.orEmpty().map { BtPrinter(it.name ?: it.address, it.address) }
        } catch (e: SecurityException) { Timber.e(e); emptyList() }
    }

    /** 连接指定配对打印机。成功返回 null，失败返回原因 */
    suspend fun connect(mac: String, name: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            // The old pipe is closed and the connected state cleared before the new open, so a
            // failed attempt leaves nothing connected.
            pipe?.close(); pipe = null; _connected.value = null
            val p = BluetoothPipe(context, mac, false, "")
            val code = p.open()
            // 1 = open succeeded
            if (code == 1 && p.isConnected) {
                pipe = p
                prefs.edit().putString("mac", mac).putString("name", name).apply()
                _connected.value = name; null
            } else { runCatching { p.close() }; ResultCode.getMessage(code) ?: "连接失败" }
        }.getOrElse { e -> Timber.e(e); e.message ?: "连接异常" }
    }

    /** 确保连通：未连接则用上次保存的打印机自动重连 */
    suspend fun ensureConnected(): Boolean {
        if (isConnected()) return true
        val mac = savedMac ?: return false
        // The saved MAC address doubles as the display name when no name was stored.
        return connect(mac, savedName ?: mac) == null
    }

    fun disconnect() { runCatching { pipe?.close() }; pipe = null; _connected.value = null }

    /** 打印一张滚筒标（TSPL）。成功返回 null，失败返回原因 */
    suspend fun printRollLabel(label: RollLabel, copies: Int = 1): String? = withContext(Dispatchers.IO) {
        if (!ensureConnected()) return@withContext "打印机未连接"
        val p = pipe ?: return@withContext "打印机未连接"
        runCatching {
            val t = TSPL(p)
            t.setLabelStart()
            // Sizes go to the printer in dots, so a 40 by 30 mm label becomes 320 by 240.
            t.setSize(labelWidthMm * dotPerMm, labelHeightMm * dotPerMm)
            t.setGray(8)

            t.printText(12, 12, 0, 1, 1, "编号 ${label.code}")
            // Long product names are cut to their first 12 characters.
            t.printText(12, 42, 0, 1, 1, "品名 ${label.name.take(12)}")
            val infoParts = listOfNotNull(
                label.rollNumber.takeIf { it.isNotBlank() }?.let { "卷号 $it" },
                label.dyeLot.takeIf { it.isNotBlank() }?.let { "缸号 $it" }
            )
            if (infoParts.isNotEmpty()) { t.printText(12, 72, 0, 1, 1, infoParts.joinToString("  ")) }
            if (label.location.isNotBlank()) { t.printText(12, 102, 0, 1, 2, "库位 ${label.location}") }
            t.printText(12, 152, 0, 1, 1, "米数 ${label.yards.trim()}")

            // The barcode uses the roll number, or the code when the roll number is blank, and it
            // is left out when both are blank.
            val codeStr = label.rollNumber.ifBlank { label.code }
            if (codeStr.isNotBlank()) {
                t.printCode128(12, 180, 50, true, 0, 2, 4, codeStr)
            }

            // As with open, a result of 1 means success.
            val ret = if (copies > 1) t.setLabelEnd(copies) else t.setLabelEnd()
            if (ret == 1) null else (ResultCode.getMessage(ret) ?: "打印失败")
        }.getOrElse { e -> Timber.e(e); e.message ?: "打印异常" }
    }

    /** 测试打印 */
    suspend fun printTest(): String? = printRollLabel(
        RollLabel(code = "TEST-001", name = "测试标签", rollNumber = "R001", dyeLot = "D1", location = "A区-3架-2层", yards = 60.0)
    )

    /**
     * Whole numbers print without decimals and other values with one, so 60.0 gives "60" and 12.5
     * gives "12.5".
     */
    private fun Double.trim(): String = if (this == toLong().toDouble()) toLong().toString() else "%.1f".format(this)
}
