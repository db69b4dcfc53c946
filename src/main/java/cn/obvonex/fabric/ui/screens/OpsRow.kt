/*
 * Pairs a stocktake item with its selected yards. pcs counts those entries and qty sums their
 * yards values, and both are recomputed on every read.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem

data class OpsRow(
    val item: StocktakeItem,
    val selectedYards: List<StockYard> = emptyList()
) {
    val pcs: Int get() = selectedYards.size
    val qty: Double get() = selectedYards.sumOf { it.yards }
}
