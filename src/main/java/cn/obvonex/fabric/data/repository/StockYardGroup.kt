/*
 * Pairs one stocktake item with its list of stock yards.
 */
package cn.obvonex.fabric.data.repository

import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem

data class StockYardGroup(
    val item: StocktakeItem,
    val yards: List<StockYard>
)
