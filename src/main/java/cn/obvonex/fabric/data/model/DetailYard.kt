/*
 * Immutable record of one yardage entry tied to warehouse, sales order, sales product and spec,
 * carrying dye lot, yards and two flags.
 */
package cn.obvonex.fabric.data.model

data class DetailYard(
    val id: Long = 0,
    val warehouseId: Long = 0,
    val salesProductId: Long = 0,
    val salesOrderId: Long = 0,
    val rollNumber: String? = null,
    val specId: Long = 0,
    val specName: String = "",
    val dyeLot: String = "",
    val yards: Double = 0.0,
    val location: String? = null,
    val isInput: Boolean = false,
    val delivered: Boolean = false
)
