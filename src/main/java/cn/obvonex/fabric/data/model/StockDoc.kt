package cn.obvonex.fabric.data.model

/**
 * 出入库单据。出库单与入库单共用此结构，各自未返回的字段取默认值。
 */
data class StockDoc(
    val id: Long = 0,
    val sn: String = "",
    val date: String = "",
    val deliveryDate: String = "",
    val receiptDate: String = "",
    val warehouseName: String = "",
    val clientName: String = "",
    val supplierName: String = "",
    val totalPieces: Int = 0,
    val totalCount: Double = 0.0,
    val productList: List<SalesProduct>? = null,
    // 拣货相关
    val pickStatus: String = "",
    val pickerId: Long = 0,
    val pickerName: String = "",
    val pickAssignedAt: Long = 0,
    val status: String = ""
) {
    /** 单据日期（依次取 date / deliveryDate / receiptDate 中第一个非空白值） */
    val displayDate: String get() = date.ifBlank { deliveryDate }.ifBlank { receiptDate }

    /** 合计件数；未给出时按明细汇总 */
    val displayPieces: Int get() = totalPieces.takeIf { it > 0 } ?: (productList?.sumOf { it.pieces } ?: 0)

    /** 合计数量；未给出时按明细汇总 */
    val displayCount: Double get() = totalCount.takeIf { it > 0 } ?: (productList?.sumOf { it.count } ?: 0.0)
}
