package cn.obvonex.fabric.core.print

/** 一张滚筒标签要打印的字段 */
data class RollLabel(
    val code: String,          // 扫码/编号
    val name: String,          // 品名
    val rollNumber: String,
    val dyeLot: String,
    val location: String,
    val yards: Double,
    val spec: String = ""
)
