/*
 * Wraps one yard removal as a no-argument callback: invoking it calls viewModel.removeYard with
 * the index and yard captured at construction.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StockYard

internal class RemoveYardAction(
    private val viewModel: ScanOpsViewModel,
    private val index: Int,
    private val yard: StockYard
) : Function0<Unit> {
    override fun invoke() {
        viewModel.removeYard(index, yard)
    }
}
