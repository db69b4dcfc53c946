package cn.obvonex.fabric.ui.screens

import cn.obvonex.fabric.data.model.DetailYard
import cn.obvonex.fabric.data.model.SalesProduct

/** 配货单的一行：销售明细、预分配的细码卷与已扫到的卷 */
data class LinePick(
    val product: SalesProduct,
    val allocated: List<DetailYard> = emptyList(),
    val picked: List<PickedRoll> = emptyList(),
) {
    /** 已配匹数，每卷一匹 */
    val pickedPcs: Int get() = picked.size

    /** 已配数量（各卷数量之和） */
    val pickedYards: Double get() = picked.sumOf { it.yards }

    /** 待配数量：有提交数量时取提交数量，否则取下单数量 */
    val targetCount: Double get() = if (product.submitCount > 0) product.submitCount else product.count

    val unit: String get() = product.unit

    /** 配货进度：按数量，无数量时按匹数；超出时大于 1 */
    val progress: Float
        get() = when {
            targetCount > 0 -> (pickedYards / targetCount).toFloat()
            product.pieces > 0 -> pickedPcs.toFloat() / product.pieces
            else -> 0f
        }
}
