/*
 * Backs a label-printer settings screen on top of LabelPrinter. It lists bonded Bluetooth devices,
 * connects and disconnects, sends a test label and edits the label size. The connection state is
 * read straight from the printer. The busy flag blocks a second connect or test print while one is
 * running. Each action reports its outcome through message, and the screen clears it with
 * clearMessage.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.print.BtPrinter
import cn.obvonex.fabric.core.print.LabelPrinter
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PrinterViewModel @Inject constructor(
    val printer: LabelPrinter,
) : ViewModel() {

    private val _devices = MutableStateFlow<List<BtPrinter>>(emptyList())
    val devices = _devices.asStateFlow()

    val connected = printer.connected

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    // 尺寸输入 (以 String 保存)
    var widthMm by mutableStateOf(printer.labelWidthMm.toString())
    var heightMm by mutableStateOf(printer.labelHeightMm.toString())

    fun loadDevices() {
        // A SecurityException, such as a missing Bluetooth permission, yields an empty list, so
        // the pairing hint below is shown.
        _devices.value = try { printer.bondedDevices() } catch (e: SecurityException) { emptyList() }
        if (_devices.value.isEmpty())
            _message.value = "没找到已配对的蓝牙设备, 请先在系统蓝牙设置里跟打印机配对"
    }

    fun connect(p: BtPrinter) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            // A null result means success. Any other value is shown as the error text.
            val err = printer.connect(p.mac, p.name)
            _message.value = err ?: "已连接 ${p.name}"
            _busy.value = false
        }
    }

    fun disconnect() { printer.disconnect(); _message.value = "已断开" }

    fun testPrint() {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            val err = printer.printTest()
            _message.value = err ?: "测试标签已发送"
            _busy.value = false
        }
    }

    fun saveSize() {
        val w = widthMm.toIntOrNull(); val h = heightMm.toIntOrNull()
        // Text such as "50mm" or a blank field parses to null, so nothing is saved.
        if (w == null || h == null) { _message.value = "尺寸要填数字"; return }
        printer.setLabelSize(w, h)
        // The fields are re-read from the printer, so the inputs and the message show the size it
        // actually stored.
        widthMm = printer.labelWidthMm.toString(); heightMm = printer.labelHeightMm.toString()
        _message.value = "标签尺寸已设为 ${printer.labelWidthMm}×${printer.labelHeightMm}mm"
    }

    fun clearMessage() { _message.value = null }
}
