package cn.obvonex.fabric.ui.screens

/** 配货扫描采集到的一个面料卷 */
data class PickedRoll(
    val rollNumber: String,
    val yards: Double,
    val fromInventory: Boolean,
    val location: String = "",
    val detailYardId: Long = 0L,
    val warehouseId: Long = 0L,
)
