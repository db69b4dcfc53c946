/*
 * Wraps the remote ApiService for stocktake, scan-out, transfer and picking work, turning each
 * server response into a Kotlin Result. Read methods page through inventory or roll-detail lists
 * and drop delivered rolls. The scan lookups first expand a scanned string into candidate codes
 * through resolveInventoryScanCodes, then page through a warehouse's rolls until one matches.
 * Write methods build plain maps as request bodies, and lineMaps is shared by the outbound and
 * transfer submissions. No state is kept between calls besides the injected service, so the
 * methods can be called in any order.
 */
package cn.obvonex.fabric.data.repository

import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.DetailYard
import cn.obvonex.fabric.data.model.Inventory
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.SalesOrder
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.remote.ApiService
import cn.obvonex.fabric.util.extractRollPublicKeys
import cn.obvonex.fabric.util.matchesAnyScanCode
import cn.obvonex.fabric.util.matchesAnySpecificRollScanCode

import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import timber.log.Timber

/**
 * One instance is injected across the app, and its only field is the service, so concurrent calls
 * share no mutable data.
 */
@Singleton
class StocktakeRepository @Inject constructor(
    private val apiService: ApiService
) {

    /**
     * The paging loops treat any page shorter than these sizes as the last page, so the value sent
     * as rows and the value compared against must stay the same constant.
     */
    private companion object {
        const val INVENTORY_PAGE_SIZE = 200
        /**
         * With the 40-page cap in the scan lookups, at most 20,000 roll rows are read per
         * warehouse.
         */
        const val INVENTORY_DETAIL_PAGE_SIZE = 500
    }

    /* 仓库列表 */
    suspend fun listWarehouses(): Result<List<Warehouse>> {
        // Most calls here share this shape: code 200 gives success; any other code gives a failure
        // carrying the server message, or the fallback text when that message is empty; thrown
        // exceptions are logged and returned as a failure instead of propagating.
        return try {
            val resp = apiService.listWarehouses()
            if (resp.code == 200) {
                // A 200 response with no data counts as an empty list, not an error.
                Result.success(resp.data?.list ?: emptyList())
            } else {
                Result.failure(Exception(resp.msg.ifEmpty { "获取仓库失败" }))
            }
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /**
     * 分页加载某仓库的库存，转为盘点条目（仅保留有效且有库存的）。
     */
    suspend fun loadInventory(warehouseId: Long): Result<List<StocktakeItem>> {
        val allResults = mutableListOf<Inventory>()
        var loadError: String? = null
        try {
            var page = 1
            while (page <= 20) { // 最多 4000 条。
                val resp = apiService.listInventory(warehouseId, page = page, rows = INVENTORY_PAGE_SIZE)
                if (resp.code != 200) {
                    // A failure on page 1 fails the whole load. A failure on a later page only
                    // stops paging, and the rows already gathered are still returned as success.
                    if (page == 1) loadError = resp.msg.ifEmpty { "加载库存失败" }
                    break
                }
                val list = resp.data?.list ?: emptyList()
                allResults.addAll(list)
                // Example: 450 rows come back as pages of 200, 200 and 50, so the loop stops after
                // page 3. With exactly 400 rows it still asks for page 3, gets 0 rows and stops
                // there.
                if (list.size < INVENTORY_PAGE_SIZE) break
                page++
            }
            loadError?.let { return Result.failure(Exception(it)) }
            // Only entries passing both isValid and hasStock become stocktake items. Filtering
            // runs after all pages are joined, so the page-end test above sees raw counts.
            val items = allResults
                .filter { it.isValid && it.hasStock }
                .map { it.toStocktakeItem() }
            return Result.success(items)
        } catch (e: Exception) {
            Timber.e(e); return Result.failure(e)
        }
    }

    /**
     * 某仓某款的现存细码明细（剔除已交货）。
     */
    suspend fun loadProductYards(warehouseId: Long, productId: Long): Result<List<StockYard>> {
        return try {
            // No page or rows values are passed, so only this one response is read; there is no
            // paging loop as in the lookups below.
            val resp = apiService.listInventoryDetail(
                warehouseId = warehouseId, productId = productId
            )
            if (resp.code == 200) {
                val list = resp.data?.list ?: emptyList()
                // Keeps rows whose delivered flag is false or null; only an explicit true drops a
                // roll.
                Result.success(list.filter { it.delivered != true })
            } else {
                Result.failure(Exception(resp.msg.ifEmpty { "加载细码失败" }))
            }
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /**
     * 解析扫码内容得到候选码：原码、链接中的公开键，以及按公开键查到的细码 id、匹号、小码、规格码、缸号。
     */
    suspend fun resolveInventoryScanCodes(scanCode: String): List<String> {
        // A linked set keeps the raw scan first, then each key and its looked-up codes in the
        // order found, and drops repeats such as a roll number equal to the scan text.
        val codes = linkedSetOf<String>()
        fun add(value: Any?) {
            // Values are trimmed and null or blank ones are skipped, so " A1 " is stored as "A1"
            // and whitespace-only input adds nothing.
            val text = value?.toString()?.trim().orEmpty()
            if (text.isNotBlank()) codes.add(text)
        }
        add(scanCode)
        extractRollPublicKeys(scanCode).forEach { publicKey ->
            add(publicKey)
            // Each key is looked up on its own. A failed request or a non-200 response skips that
            // key's extra codes, but the key itself stays in the set and the loop goes on to the
            // next key.
            runCatching { apiService.getPublicRollInfo(publicKey) }
                .onSuccess { resp ->
                    if (resp.code == 200) {
                        val roll = resp.data
                        add(roll?.detailYardId?.takeIf { it > 0L }?.toString())
                        add(roll?.rollNumber)
                        add(roll?.sampleCode)
                        add(roll?.specCode)
                        add(roll?.dyeLot)
                    }
                }
                .onFailure { if (it is CancellationException) throw it; Timber.w(it, "Resolve roll public key failed: %s", publicKey) }
        }
        // When the scan has non-blank text, the list starts with that text trimmed, so it is never
        // empty in that case.
        return codes.toList()
    }

    /** 按扫码在某仓的细码中定位一匹（剔除已交货）。 */
    suspend fun findYardByScanCode(warehouseId: Long, scanCode: String): Result<StockYard?> {
        return try {
            // Candidate codes are resolved once and reused for every page.
            val codes = resolveInventoryScanCodes(scanCode)
            var page = 1
            while (page <= 40) {
                // 每页 500 条，最多 40 页，逐页本地匹配。
                val resp = apiService.listInventoryDetail(
                    warehouseId = warehouseId,
                    productId = null,
                    page = page,
                    rows = INVENTORY_DETAIL_PAGE_SIZE
                )
                // Unlike loadInventory, a failure on any page fails the whole lookup, even after
                // earlier pages were searched.
                if (resp.code != 200) {
                    return Result.failure(Exception(resp.msg.ifEmpty { "加载细码失败" }))
                }
                val list = (resp.data?.list ?: emptyList()).filter { it.delivered != true }
                // The first matching roll in server order wins, and no further pages are requested
                // once a hit is found.
                val hit = list.firstOrNull { it.matchesAnyScanCode(codes) }
                if (hit != null) return Result.success(hit)
                // The page-end test uses the unfiltered size: a page of 500 with 3 delivered rolls
                // leaves 497 to search but still counts as full, so paging continues.
                if ((resp.data?.list?.size ?: 0) < INVENTORY_DETAIL_PAGE_SIZE) break
                page += 1
            }
            // Finding no match across all pages, or running past the 40-page cap, gives success
            // with null, so callers can tell "not found" apart from a load failure.
            Result.success(null)
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /** 按扫码在某仓的细码中定位具体一匹（剔除已交货）。 */
    suspend fun findSpecificYardByScanCode(warehouseId: Long, scanCode: String): Result<StockYard?> {
        return try {
            val codes = resolveInventoryScanCodes(scanCode)
            var page = 1
            while (page <= 40) {
                val resp = apiService.listInventoryDetail(
                    warehouseId = warehouseId,
                    productId = null,
                    page = page,
                    rows = INVENTORY_DETAIL_PAGE_SIZE
                )
                if (resp.code != 200) {
                    return Result.failure(Exception(resp.msg.ifEmpty { "加载细码失败" }))
                }
                val list = (resp.data?.list ?: emptyList()).filter { it.delivered != true }
                val hit = list.firstOrNull { it.matchesAnySpecificRollScanCode(codes) }
                if (hit != null) return Result.success(hit)
                if ((resp.data?.list?.size ?: 0) < INVENTORY_DETAIL_PAGE_SIZE) break
                page += 1
            }
            Result.success(null)
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /** 按扫码定位指定商品（及规格）的一匹细码，不跨商品误命中；未指定仓库时依次查找各仓。 */
    suspend fun findProductYardByScanCode(
        productId: Long,
        specId: Long,
        preferredWarehouseId: Long,
        scanCode: String
    ): Result<StockYard?> {
        return try {
            // A product id of 0 or less returns success with null before any network call,
            // including scan resolution.
            if (productId <= 0) return Result.success(null)
            val codes = resolveInventoryScanCodes(scanCode)
            // With no preferred warehouse, every warehouse with a positive id is searched in
            // DefaultWarehouseFirst order. If the warehouse list cannot be loaded, the whole lookup
            // fails.
            val warehouseIds = if (preferredWarehouseId > 0) {
                listOf(preferredWarehouseId)
            } else {
                listWarehouses()
                    .getOrElse { return Result.failure(it) }
                    .sortedWith(DefaultWarehouseFirst())
                    .map { it.id }
                    .filter { it > 0 }
            }
            // Warehouses are searched one after another, with the page counter restarting at 1 for
            // each; the first hit in any warehouse ends the search.
            warehouseIds.forEach { warehouseId ->
                var page = 1
                while (page <= 40) {
                    // A spec id of 0 or less is sent as null, so the server is not asked to filter
                    // by spec.
                    val resp = apiService.listInventoryDetail(
                        warehouseId = warehouseId,
                        productId = productId,
                        specId = specId.takeIf { it > 0 },
                        page = page,
                        rows = INVENTORY_DETAIL_PAGE_SIZE
                    )
                    // A non-200 response in any warehouse aborts the whole search, so later
                    // warehouses in the list are not tried.
                    if (resp.code != 200) {
                        return Result.failure(Exception(resp.msg.ifEmpty { "加载细码失败" }))
                    }
                    // Product and spec are checked again locally, so a row of another product or
                    // spec in the response can never be returned. With specId 0, every spec of the
                    // product qualifies.
                    val list = (resp.data?.list ?: emptyList())
                        .filter { it.delivered != true }
                        .filter { it.productId == productId }
                        .filter { specId <= 0 || it.specId == specId }
                    val hit = list.firstOrNull { it.matchesAnySpecificRollScanCode(codes) }
                    if (hit != null) return Result.success(hit)
                    if ((resp.data?.list?.size ?: 0) < INVENTORY_DETAIL_PAGE_SIZE) break
                    page += 1
                }
            }
            Result.success(null)
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 提交盘点 */
    suspend fun submitStocktake(
        warehouseId: Long, date: String, remark: String, items: List<StocktakeItem>
    ): Result<Unit> {
        return try {
            // The caller's date string and each item's fields are sent as given; nothing is
            // validated or recomputed here, including the diff values.
            val body = mapOf(
                "warehouseId" to warehouseId,
                "date" to date,
                "remark" to remark,
                "itemList" to items.map {
                    mapOf(
                        "sampleId" to it.sampleId,
                        "code" to it.code,
                        "name" to it.name,
                        "specId" to it.specId,
                        "specCode" to it.specCode,
                        "specName" to it.specName,
                        "systemQty" to it.systemQty,
                        "systemPcs" to it.systemPcs,
                        "actualQty" to it.actualQty,
                        "actualPcs" to it.actualPcs,
                        "diffQty" to it.diffQty,
                        "diffPcs" to it.diffPcs,
                        "remark" to it.remark
                    )
                }
            )
            val resp = apiService.addStocktake(body)
            if (resp.code == 200) Result.success(Unit)
            else Result.failure(Exception(resp.msg.ifEmpty { "提交失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 出库/调拨单的商品行：按分组汇总米数与匹数，可附带细码明细 */
    private fun lineMaps(groups: List<StockYardGroup>, warehouseId: Long, withDetail: Boolean): List<Map<String, Any?>> =
        groups.filter { it.yards.isNotEmpty() }.map { group ->
            val it = group.item
            // Example: rolls of 30 and 45 give pieces 2, and both count and quantity 75, in the
            // fixed unit of metres.
            val qty = group.yards.sumOf { y -> y.yards }
            mutableMapOf<String, Any?>(
                "sampleId" to it.sampleId,
                "code" to it.code,
                "name" to it.name,
                "specId" to it.specId,
                "specCode" to it.specCode,
                "specName" to it.specName,
                "unit" to "米",
                "pieces" to group.yards.size,
                "count" to qty,
                "quantity" to qty,
                "warehouseId" to warehouseId,
                "detailYardDelIds" to emptyList<Any>()
            ).apply {
                // Per-roll rows are attached only for outbound. Each row carries the roll's own
                // warehouse when that id is positive, otherwise the line's warehouse, and a null
                // spec code, spec name, dye lot or roll number becomes an empty string.
                if (withDetail) {
                    this["detailYardList"] = group.yards.map { y ->
                        mapOf(
                            "id" to y.id,
                            "productId" to y.productId,
                            "sampleId" to y.productId,
                            "specId" to y.specId,
                            "specCode" to (y.specCode ?: ""),
                            "specName" to (y.specName ?: ""),
                            "dyeLot" to (y.dyeLot ?: ""),
                            "rollNumber" to (y.rollNumber ?: ""),
                            "yards" to y.yards,
                            "pricingYards" to y.yards,
                            "warehouseId" to (y.warehouseId.takeIf { it > 0 } ?: warehouseId),
                            "isInput" to true,
                            "delivering" to true,
                            "delivered" to true
                        )
                    }
                }
            }
        }

    /* 扫码出库：提交出库单 */
    suspend fun submitOutbound(
        warehouseId: Long, warehouseName: String, groups: List<StockYardGroup>
    ): Result<Unit> {
        return try {
            // The same line list is sent under both productList and itemList.
            val lines = lineMaps(groups, warehouseId, withDetail = true)
            val body = mapOf(
                "warehouseId" to warehouseId,
                "warehouseName" to warehouseName,
                "date" to LocalDate.now().toString(),
                "deliveryDate" to LocalDate.now().toString(),
                "remark" to "PDA 扫码出库",
                "productList" to lines,
                "itemList" to lines
            )
            val resp = apiService.addOutOrder(body)
            if (resp.code == 200) Result.success(Unit)
            else Result.failure(Exception(resp.msg.ifEmpty { "出库失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 扫码调拨：提交调拨单 */
    suspend fun submitTransfer(
        fromId: Long, toId: Long, groups: List<StockYardGroup>
    ): Result<Unit> {
        return try {
            val body = mapOf(
                "fromWarehouseId" to fromId,
                "toWarehouseId" to toId,
                "date" to LocalDate.now().toString(),
                "remark" to "PDA 扫码调拨",
                "productList" to lineMaps(groups, fromId, withDetail = false)
            )
            val resp = apiService.addTransferOrder(body)
            if (resp.code == 200) Result.success(Unit)
            else Result.failure(Exception(resp.msg.ifEmpty { "调拨失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 出库单列表 */
    suspend fun listOutOrders(): Result<List<StockDoc>> {
        return try {
            // The three document-list calls share one shape: a 200 returns the list or an empty
            // one, and anything else returns a failure with the server message or the fallback
            // text.
            val resp = apiService.listOutOrders()
            if (resp.code == 200) Result.success(resp.data?.list ?: emptyList())
            else Result.failure(Exception(resp.msg.ifEmpty { "加载失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 入库单列表 */
    suspend fun listInOrders(): Result<List<StockDoc>> {
        return try {
            val resp = apiService.listInOrders()
            if (resp.code == 200) Result.success(resp.data?.list ?: emptyList())
            else Result.failure(Exception(resp.msg.ifEmpty { "加载失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 配货单列表 */
    suspend fun listPickOrders(
        mine: Boolean = true,
        includeUnassigned: Boolean = true
    ): Result<List<StockDoc>> {
        return try {
            // Both flags are passed straight to the service and default to true.
            val resp = apiService.listPickOrders(mine, includeUnassigned)
            if (resp.code == 200) Result.success(resp.data?.list ?: emptyList())
            else Result.failure(Exception(resp.msg.ifEmpty { "加载失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    private suspend fun listDocs(call: () -> ApiResponse<ListResponse<StockDoc>>): Result<List<StockDoc>> {
        return try {
            val resp = call()
            if (resp.code == 200) Result.success(resp.data?.list ?: emptyList())
            else Result.failure(Exception(resp.msg.ifEmpty { "加载失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 配货单详情 */
    suspend fun getSalesOrderInfo(id: Long): Result<SalesOrder> {
        return try {
            val resp = apiService.getSalesOrderInfo(id)
            val order = resp.data?.info
            // A 200 response without an info object is still a failure, reported with the server
            // message or the fallback text.
            if (resp.code == 200 && order != null) Result.success(order)
            else Result.failure(Exception(resp.msg.ifEmpty { "加载配货单失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 配货单商品行的细码明细 */
    suspend fun listDetailYard(salesProductId: Long): Result<List<DetailYard>> {
        return try {
            val resp = apiService.listDetailYard(salesProductId)
            if (resp.code == 200) Result.success(resp.data?.list ?: emptyList())
            else Result.failure(Exception(resp.msg.ifEmpty { "加载细码失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }

    /* 提交配货：final 为 true 走 pickSalesOrder，否则走 pickingSalesOrder */
    suspend fun submitPick(
        orderId: Long, productList: List<Map<String, Any?>>, final: Boolean
    ): Result<Unit> {
        return try {
            // The body holds only the order id and the caller's product rows, which go unchanged
            // to either endpoint.
            val body = mapOf("id" to orderId, "productList" to productList)
            val resp = if (final) apiService.pickSalesOrder(body)
                       else apiService.pickingSalesOrder(body)
            if (resp.code == 200) Result.success(Unit)
            else Result.failure(Exception(resp.msg.ifEmpty { "提交失败" }))
        } catch (e: Exception) {
            Timber.e(e); Result.failure(e)
        }
    }
}
