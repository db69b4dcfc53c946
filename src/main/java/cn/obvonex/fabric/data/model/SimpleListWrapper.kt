package cn.obvonex.fabric.data.model

/**
 * { "list": [...] } 形式的列表包装
 */
data class SimpleListWrapper<T>(
    val list: List<T> = emptyList()
)
