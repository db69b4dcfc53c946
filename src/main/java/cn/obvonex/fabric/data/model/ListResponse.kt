/*
 * Pairs a list of items with a separate total count, defaulting to empty.
 */
package cn.obvonex.fabric.data.model

data class ListResponse<T>(
    val list: List<T> = emptyList(),
    val total: Int = 0
)
