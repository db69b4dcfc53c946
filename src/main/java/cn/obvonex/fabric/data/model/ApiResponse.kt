/*
 * Generic envelope pairing an Int code and message with a nullable payload.
 */
package cn.obvonex.fabric.data.model

data class ApiResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null
)
