/*
 * Backs a warehouse find-goods screen. On creation it loads the warehouses, selects the default
 * one (or else the first), and loads that warehouse's inventory. The inventory is merged per
 * sampleId and sorted by code, then filtered by the search query. Every PDA scan goes to onScan,
 * which tries the loaded products first and then asks the repository for a roll by scan code. A
 * match drills into the product by loading its rolls, and a newer warehouse or product selection
 * cancels the load it replaces. Any roll can be sent to the label printer, and errors and progress
 * are reported through message.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obvonex.fabric.core.print.LabelPrinter
import cn.obvonex.fabric.core.print.RollLabel
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.StocktakeItem
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.util.matchesScanCode
import cn.obvonex.fabric.util.matchesYard

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class FindGoodsViewModel @Inject constructor(
    private val repo: StocktakeRepository,
    private val scanManager: PdaScanManager,
    private val feedback: ScanFeedback,
    private val printer: LabelPrinter,
) : ViewModel() {

    private val _warehouses = MutableStateFlow<List<Warehouse>>(emptyList())
    val warehouses = _warehouses.asStateFlow()
    private val _selected = MutableStateFlow<Warehouse?>(null)
    val selected = _selected.asStateFlow()

    private val _products = MutableStateFlow<List<StocktakeItem>>(emptyList())
    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    /** 经搜索过滤后的品名列表 */
    val filtered: StateFlow<List<StocktakeItem>> = combine(_products, _query) { list, q ->
        if (q.isBlank()) list else list.filter {
            // The true argument makes each contains ignore case, so a query matches code, name or
            // specName in any case; a blank query shows the whole list. Eager sharing keeps the
            // filtered list computed even while nothing collects it.
            it.code.contains(q, true) || it.name.contains(q, true) || it.specName.contains(q, true)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    /** 最近一次扫码内容 */
    private val _lastScan = MutableStateFlow<String?>(null)
    val lastScan = _lastScan.asStateFlow()

    /** 钻取模式：当前选中品名 + 其细码 */
    private val _activeProduct = MutableStateFlow<StocktakeItem?>(null)
    val activeProduct = _activeProduct.asStateFlow()
    private val _yards = MutableStateFlow<List<StockYard>>(emptyList())
    val yards = _yards.asStateFlow()
    private val _loadingYards = MutableStateFlow(false)
    val loadingYards = _loadingYards.asStateFlow()
    /**
     * These hold the latest launches so that selectWarehouse, selectProduct and backToList can
     * cancel a load they replace.
     */
    private var loadJob: Job? = null
    private var yardsJob: Job? = null

    init {
        viewModelScope.launch {
            repo.listWarehouses()
                .onSuccess {
                    _warehouses.value = it
                    // With an empty warehouse list nothing gets selected, and onScan then only
                    // reports that a warehouse must be chosen first.
                    val wh = it.firstOrNull { w -> w.isDefault } ?: it.firstOrNull()
                    if (wh != null) selectWarehouse(wh)
                }
                .onFailure { _message.value = it.message ?: "获取仓库失败" }
        }
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so each scan emitted by scanManager reaches
            // onScan.
            scanManager.scans.collect { onScan(it) }
        }
    }

    fun selectWarehouse(w: Warehouse) {
        _selected.value = w
        // Drill-down, query and products are cleared before the new load so the previous
        // warehouse's data never shows under the new selection.
        _activeProduct.value = null
        _yards.value = emptyList()
        _query.value = ""
        _products.value = emptyList()
        yardsJob?.cancel()
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // ensureActive throws if this job was cancelled during the load, so results for a
            // replaced warehouse are dropped.
            repo.loadInventory(w.id).also { ensureActive() }
                .onSuccess { items ->
                    // 按 sampleId 合并同品名：累加数量、件数
                    _products.value = items.groupBy { it.sampleId }.map { (_, g) ->
                        val first = g.first()
                        // The merged entry keeps the first item's other fields; for example,
                        // quantities 10 and 5 with 1 and 2 pieces under one sampleId become one
                        // item with quantity 15 and 3 pieces.
                        first.copy(
                            systemQty = g.sumOf { it.systemQty },
                            systemPcs = g.sumOf { it.systemPcs },
                        )
                    }.sortedBy { it.code }
                }
                .onFailure { _message.value = it.message ?: "加载库存失败" }
            _loading.value = false
        }
    }

    fun setQuery(q: String) { _query.value = q }

    /**
     * 核心扫码处理。
     * 1) 在本地品名列表中匹配扫码 → 命中则钻取细码
     * 2) 否则按扫码向服务端查细码 → 反查品名 → 命中则钻取
     * 3) 仍无匹配 → 提示未匹配
     */
    fun onScan(code: String) {
        // Without a selected warehouse the scan is not recorded in lastScan or the query.
        val wh = _selected.value ?: run { _message.value = "请先选择仓库"; return }
        _lastScan.value = code
        val trimmedCode = code.trim()
        // The trimmed code also becomes the search query, so the list narrows to the scanned code
        // as well.
        _query.value = trimmedCode

        // 1) 本地匹配
        val local = _products.value.firstOrNull { it.matchesScanCode(trimmedCode) }
        // Feedback gets the product name, or the code when the name is blank.
        if (local != null) { feedback.matched(local.name.ifBlank { local.code }); selectProduct(local); return }

        // 2) 服务端兜底：查细码后映射回品名
        viewModelScope.launch {
            repo.findYardByScanCode(wh.id, trimmedCode)
                .onSuccess { hit ->
                    val product = hit?.let { y -> _products.value.firstOrNull { it.matchesYard(y) } }
                    if (product != null) { feedback.matched(product.name.ifBlank { product.code }); selectProduct(product) }
                    else feedback.unmatched()
                }
                .onFailure { _message.value = it.message ?: "加载细码失败"; feedback.unmatched() }
        }
    }

    fun selectProduct(p: StocktakeItem) {
        val wh = _selected.value ?: return
        _activeProduct.value = p
        // Only the newest product's rolls may land: an earlier load still running is cancelled.
        yardsJob?.cancel()
        yardsJob = viewModelScope.launch {
            _loadingYards.value = true
            _yards.value = emptyList()
            // The same ensureActive guard drops rolls for a product that was replaced while
            // loading.
            repo.loadProductYards(wh.id, p.sampleId).also { ensureActive() }
                .onSuccess { _yards.value = it }
                .onFailure { _message.value = it.message ?: "加载细码失败" }
            _loadingYards.value = false
        }
    }

    /**
     * Cancelling first stops a pending roll load from refilling yards after the screen has
     * returned to the list.
     */
    fun backToList() { yardsJob?.cancel(); _activeProduct.value = null; _yards.value = emptyList() }

    fun clearMessage() { _message.value = null }

    /** 对单条细码发送打印请求 */
    fun printRoll(y: StockYard) {
        viewModelScope.launch {
            _message.value = "正在打印…"
            // Missing roll fields are printed as empty strings.
            val label = RollLabel(
                code = y.productCode.orEmpty(),
                name = y.productName.orEmpty(),
                rollNumber = y.rollNumber.orEmpty(),
                dyeLot = y.dyeLot.orEmpty(),
                location = y.location.orEmpty(),
                yards = y.yards,
                spec = y.specName.orEmpty(),
            )
            val err = printer.printRollLabel(label)
            // A null result means the request succeeded; any other value is the error text and is
            // shown as the message.
            _message.value = err ?: "标签已发送到打印机"
        }
    }

}
