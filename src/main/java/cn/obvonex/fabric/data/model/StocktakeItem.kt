/*
 * Holds one stocktake line for a sample spec: system versus counted quantity and pieces, with
 * their differences.
 */
package cn.obvonex.fabric.data.model

/**
 * The diff fields are stored as given and are not computed from the other fields here.
 */
data class StocktakeItem(
    val id: Long = 0,
    val sampleId: Long = 0,
    val code: String = "",
    val name: String = "",
    val specId: Long = 0,
    val specCode: String = "",
    val specName: String = "",
    val systemQty: Double = 0.0,
    val systemPcs: Int = 0,
    val actualQty: Double = 0.0,
    val actualPcs: Int = 0,
    val diffQty: Double = 0.0,
    val diffPcs: Int = 0,
    val remark: String = "",
)
