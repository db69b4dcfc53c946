/*
 * Names a warehouse and flags whether it is the default.
 */
package cn.obvonex.fabric.data.model

data class Warehouse(
    val id: Long = 0,
    val name: String = "",
    val isDefault: Boolean = false,
)
