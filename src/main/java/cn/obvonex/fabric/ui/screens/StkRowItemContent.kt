/*
 * Draws row index as a StkRowCard, with plus and minus callbacks bound to that index.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** `ScanStocktakeScreen` 的 list item 内容。 */
internal class StkRowItemContent(
    private val rows: List<StkRow>,
    private val vm: ScanStocktakeViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val row = rows[index]
        // Remembered per vm and index, so recomposition reuses the same callback objects.
        val onPlus = remember(vm, index) { ManualIncrement(vm, index) }
        val onMinus = remember(vm, index) { ManualDecrement(vm, index) }
        StkRowCard(row = row, onPlus, onMinus)
    }
}
