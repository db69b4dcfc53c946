/*
 * A click callback bound to one paired printer; invoking it asks PrinterViewModel to connect that
 * printer.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.core.print.BtPrinter

/** 点已配对设备：连接这台打印机。 */
internal class PrinterClick(
    private val viewModel: PrinterViewModel,
    private val printer: BtPrinter,
) : () -> Unit {
    override fun invoke() {
        viewModel.connect(printer)
    }
}
