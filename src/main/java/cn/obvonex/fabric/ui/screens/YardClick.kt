/*
 * A click callback bound to one stock roll; invoking it passes that roll to
 * FindGoodsViewModel.printRoll.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StockYard

/** 细码卷卡片的打印钮：打印这一卷的标签。 */
internal class YardClick(
    private val viewModel: FindGoodsViewModel,
    private val yard: StockYard,
) : () -> Unit {
    override fun invoke() {
        viewModel.printRoll(yard)
    }
}
