/*
 * Renders one lazy list row by looking up the line at the given index and passing it to LineCard.
 * Clicks, roll yard edits and roll removals go back to the view model tagged with that same index.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PickDetailItemContent(
    private val items: List<LinePick>,
    private val viewModel: PickDetailViewModel,
    private val active: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the list's item count must match items.
        val pick = items[index]
        LineCard(
            pick, active.value == index,
            onClick = { viewModel.setActive(index) },
            onChange = { roll, yards -> viewModel.setRollYards(index, roll, yards) },
            onRemove = { roll -> viewModel.removeRoll(index, roll) }
        )
    }
}
