/*
 * Flat record of one roll's sample, spec, dye lot, roll number, yards, warehouse and delivery
 * state; every field has a default, so it can be built with no arguments.
 */
package cn.obvonex.fabric.data.model

data class PublicRollInfo(
    val key: String = "",
    val detailYardId: Long = 0,
    val companyId: Long = 0,
    val sampleId: Long = 0,
    val sampleCode: String = "",
    val sampleName: String = "",
    val specCode: String = "",
    val specName: String = "",
    val dyeLot: String = "",
    val rollNumber: String = "",
    val yards: Double = 0.0,
    val warehouseName: String = "",
    val delivered: Boolean = false,
    val received: Boolean = false,
    val status: String = ""
)
