package cn.obvonex.fabric.core.print

/**
 * 蓝牙打印机：`name` 为名称，`mac` 为设备地址。
 */
data class BtPrinter(val name: String, val mac: String)
