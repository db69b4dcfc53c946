/*
 * Holds one sales order with its client, date, picking assignment and product lines, which may
 * arrive in either of two nullable lists.
 */
package cn.obvonex.fabric.data.model

/**
 * Every property has a default, so an order still builds when fields are absent.
 */
data class SalesOrder(
    val id: Long = 0,
    val sn: String = "",
    val clientId: Long = 0,
    val clientName: String = "",
    val date: String = "",
    val remark: String = "",
    val pickStatus: String = "",
    val pickerId: Long = 0,
    val pickerName: String = "",
    val pickAssignedAt: Long = 0,
    val products: List<SalesProduct>? = null,
    val productList: List<SalesProduct>? = null
) {
    /** 优先取 products，其次 productList，都没有则为空列表 */
    val allProducts: List<SalesProduct>
        get() = products ?: productList ?: emptyList()
}
