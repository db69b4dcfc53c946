/*
 * Stock figures per product, spec and warehouse, with validity checks and conversion into a
 * stocktake line.
 */
package cn.obvonex.fabric.data.model

data class Inventory(
    val productId: Long = 0,
    val productCode: String = "",
    val productName: String = "",
    val specId: Long = 0,
    val specCode: String = "",
    val specName: String = "",
    val warehouseId: Long = 0,
    val warehouseName: String = "",
    val piecesStock: Int = 0,
    val yardsStock: Double = 0.0
) {
    /**
     * Needs a positive id plus a non-blank code or name, so id 0 always fails.
     */
    val isValid: Boolean get() = productId > 0 && (productCode.isNotBlank() || productName.isNotBlank())

    val hasStock: Boolean get() = piecesStock > 0 || yardsStock > 0.0

    /**
     * System and actual counts both start from current stock, so an untouched item shows no
     * difference.
     */
    fun toStocktakeItem(): StocktakeItem = StocktakeItem(
        sampleId = productId,
        code = productCode,
        name = productName,
        specId = specId,
        specCode = specCode,
        specName = specName,
        systemQty = yardsStock,
        systemPcs = piecesStock,
        actualQty = yardsStock,
        actualPcs = piecesStock
    )
}
