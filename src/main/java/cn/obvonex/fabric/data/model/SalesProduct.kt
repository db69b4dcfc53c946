/*
 * Describes one product line of a sales order, tying a sample and spec to quantities, price and
 * per-yard detail.
 */
package cn.obvonex.fabric.data.model

/**
 * By default, quantities and money are zero, the unit is 米 and the yard list is empty.
 */
data class SalesProduct(
    val id: Long = 0,
    val salesOrderId: Long = 0,
    val sampleId: Long = 0,
    val cover: String = "",
    val code: String = "",
    val name: String = "",
    val specId: Long = 0,
    val specCode: String = "",
    val specName: String = "",
    val submitCount: Double = 0.0,
    val pieces: Int = 0,
    val count: Double = 0.0,
    val unit: String = "米",
    val price: Double = 0.0,
    val amount: Double = 0.0,
    val warehouseId: Long = 0,
    val dyeLot: String = "",
    val detailYardList: List<DetailYard> = emptyList()
)
