/*
 * Holds the navigation route strings; PICK_DETAIL is a pattern with an {id} placeholder.
 */
package cn.obvonex.fabric

/**
 * 路由常量。
 */
object Routes {
    const val HOME = "home"
    const val IN_OUT = "in_out"
    const val TRANSFER = "transfer"
    const val SCAN_STOCKTAKE = "scan_stocktake"
    const val PRINTER = "printer"
    const val STOCK_OUT = "stock_out"
    const val FIND_GOODS = "find_goods"
    const val PICKING = "picking"
    const val PICK_DETAIL = "pick_detail/{id}"

    /**
     * For example, pickDetail(42) gives "pick_detail/42", which matches PICK_DETAIL.
     */
    fun pickDetail(id: Long) = "pick_detail/$id"
}
