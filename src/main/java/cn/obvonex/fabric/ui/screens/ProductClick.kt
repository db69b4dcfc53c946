/*
 * A click callback bound to one stock item; invoking it passes that item to
 * FindGoodsViewModel.selectProduct.
 */
package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.StocktakeItem

/** 点商品行：打开该商品，列出其在库细码卷。 */
internal class ProductClick(
    private val viewModel: FindGoodsViewModel,
    private val item: StocktakeItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectProduct(item)
    }
}
