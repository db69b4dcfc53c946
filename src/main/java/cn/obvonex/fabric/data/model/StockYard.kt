package cn.obvonex.fabric.data.model

/** 单卷库存明细 */
data class StockYard(
    val id: Long = 0,
    val productId: Long = 0,
    val productCode: String? = null,
    val productName: String? = null,
    val specId: Long = 0,
    val specCode: String? = null,
    val specName: String? = null,
    val dyeLot: String? = null,
    val rollNumber: String? = null,
    val warehouseId: Long = 0,
    val warehouseName: String? = null,
    val yards: Double = 0.0,
    val location: String? = null,
    val delivered: Boolean? = null,
    val received: Boolean? = null
)
