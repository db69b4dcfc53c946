/*
 * Puts default warehouses ahead of the others. Warehouses with the same flag compare equal.
 */
package cn.obvonex.fabric.data.repository

import cn.obvonex.fabric.data.model.Warehouse

// 默认仓库置顶
class DefaultWarehouseFirst : Comparator<Warehouse> {
    override fun compare(o1: Warehouse, o2: Warehouse): Int = compareValues(if (o1.isDefault) 0 else 1, if (o2.isDefault) 0 else 1)
}
