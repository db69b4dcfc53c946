/*
 * A stocktake item with its scanned piece count.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StocktakeItem

data class StkRow(val item: StocktakeItem, val scannedPcs: Int = 0) {
    /**
     * E.g. 8 scanned against 10 system pieces gives -2.
     */
    val diffPcs get() = scannedPcs - item.systemPcs
}
