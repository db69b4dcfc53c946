package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.obvonex.fabric.core.print.BtPrinter
import cn.obvonex.fabric.ui.theme.white

private class PrinterItem(val items: List<BtPrinter>, val viewModel: PrinterViewModel, val busy: State<Boolean>, val connected: State<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items.
        val printer = items[index]
        // Click handler is kept across recompositions until the view model or printer changes
        val onClick = remember(viewModel, printer) { PrinterClick(viewModel, printer) }
        // Clicks are disabled while busy is true; reading its value here makes this item
        // recompose when busy changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy.value, onClick = onClick),
            shape = RoundedCornerShape(8.dp),
            color = white,
        ) {
            // The State object itself is passed, so reading its value is left to PrinterContent.
            PrinterContent(printer, connected)
        }
    }
}
