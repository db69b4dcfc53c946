/*
 * Runs a handheld-scanner stocktake for one warehouse. The warehouse list loads at start, and
 * choosing a warehouse loads its inventory as baseline rows. Each code from the scanner stream
 * adds one piece to its matching row, and submit sends the counted pieces and their differences to
 * the repository. All UI state lives in private MutableStateFlows that are exposed read-only. A
 * warehouse must be selected before scans or submit do anything, and selecting one clears the rows
 * and the unmatched codes.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.util.matchesScanCode
import cn.obvonex.fabric.util.matchesYard
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 扫码盘点的视图模型。
 *
 * 流程：选仓库 → 加载该仓库当前库存（作为账面基线）→ 扫码逐件累计实盘 →
 * 提交差异。扫码先按面料本身匹配，未命中再按仓位扫描码查找。
 */
@HiltViewModel
class ScanStocktakeViewModel @Inject constructor(
    private val repo: StocktakeRepository,
    private val scanManager: PdaScanManager,
    private val feedback: ScanFeedback
) : ViewModel() {

    private val _warehouses = MutableStateFlow<List<Warehouse>>(emptyList())
    val warehouses: StateFlow<List<Warehouse>> = _warehouses.asStateFlow()

    private val _selected = MutableStateFlow<Warehouse?>(null)
    val selected: StateFlow<Warehouse?> = _selected.asStateFlow()

    private val _rows = MutableStateFlow<List<StkRow>>(emptyList())
    val rows: StateFlow<List<StkRow>> = _rows.asStateFlow()

    /**
     * Codes that matched no row, newest first; a code that misses again is added again rather than
     * merged.
     */
    private val _unmatched = MutableStateFlow<List<String>>(emptyList())
    val unmatched: StateFlow<List<String>> = _unmatched.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** 最近扫到的一条码。 */
    private val _lastScan = MutableStateFlow<String?>(null)
    val lastScan: StateFlow<String?> = _lastScan.asStateFlow()

    private val _submitted = MutableStateFlow(false)
    val submitted: StateFlow<Boolean> = _submitted.asStateFlow()
    /**
     * Holds the running inventory load so that a later selectWarehouse can cancel it.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            repo.listWarehouses()
                .onSuccess { _warehouses.value = it }
                .onFailure { _message.value = it.message ?: "获取仓库失败" }
        }
        // 监听扫码
        viewModelScope.launch {
            // Collection lasts as long as the ViewModel, so scans that arrive before a warehouse
            // is chosen only set the prompt message.
            scanManager.scans.collect { code -> onScan(code) }
        }
    }

    /** 选定仓库并加载该仓库的当前库存作为盘点基线。 */
    fun selectWarehouse(w: Warehouse) {
        _selected.value = w
        _rows.value = emptyList()
        _unmatched.value = emptyList()
        // A load still running for the previous warehouse is cancelled, so it cannot overwrite these rows.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // ensureActive throws if this job was cancelled during the load, so a stale result is
            // never written; the loading reset below is then skipped as well, and the replacing
            // job sets and clears the flag itself.
            repo.loadInventory(w.id).also { ensureActive() }
                .onSuccess { items -> _rows.value = items.map { StkRow(item = it) } }
                .onFailure { _message.value = it.message ?: "加载库存失败" }
            _loading.value = false
        }
    }

    /** 处理一次扫码：匹配到对应面料后实盘数 +1。 */
    fun onScan(code: String) {
        val warehouse = _selected.value ?: run {
            _message.value = "请先选择仓库"
            return
        }
        _lastScan.value = code
        // Rows are matched locally first; the repository lookup below runs only when no loaded row
        // matches the code directly.
        val idx = _rows.value.indexOfFirst { it.item.matchesScanCode(code) }
        if (idx >= 0) {
            markMatched(idx)
            return
        }
        // 备注扫描码命中仓位码 → 增该面料在盘点表里的计数
        viewModelScope.launch {
            repo.findYardByScanCode(warehouse.id, code)
                .onSuccess { yard ->
                    val i = if (yard != null) _rows.value.indexOfFirst { it.item.matchesYard(yard) } else -1
                    if (i >= 0) markMatched(i) else markUnmatched(code)
                }
                .onFailure { markUnmatched(code) }
        }
    }

    private fun markMatched(idx: Int) {
        val rows = _rows.value
        // An index outside the current rows is ignored, with no feedback.
        if (idx !in rows.indices) return
        val mutable = rows.toMutableList()
        mutable[idx] = mutable[idx].copy(scannedPcs = mutable[idx].scannedPcs + 1)
        _rows.value = mutable
        val item = rows[idx].item
        // Feedback names the row by its name, or by its code when the name is blank.
        feedback.matched(item.name.ifBlank { item.code })
    }

    private fun markUnmatched(code: String) {
        _unmatched.value = listOf(code) + _unmatched.value
        feedback.unmatched()
    }

    /** 手动修正某行的实盘数（delta 可负）。 */
    fun manualBump(rowIndex: Int, delta: Int) {
        val mutable = _rows.value.toMutableList()
        if (rowIndex !in mutable.indices) return
        // The count is clamped at zero, so 1 scanned with delta -3 gives 0, not -2.
        val newQty = (mutable[rowIndex].scannedPcs + delta).coerceAtLeast(0)
        mutable[rowIndex] = mutable[rowIndex].copy(scannedPcs = newQty)
        _rows.value = mutable
    }

    fun clearMessage() { _message.value = null }

    /** 提交盘点：把每件扫码实盘总匹数作为最终实盘数，写入差异。 */
    fun submit() {
        val warehouse = _selected.value ?: return
        // Each row's scanned count replaces the baseline; for example, 5 scanned against systemPcs
        // 8 gives actualPcs 5 and diffPcs -3, and a row never scanned submits 0 pieces.
        val stocktakeItems = _rows.value.map { row ->
            row.item.copy(
                // 实盘 = 扫码累计（替换系统基线）
                actualQty = row.scannedPcs.toDouble(),
                actualPcs = row.scannedPcs,
                diffPcs = row.scannedPcs - row.item.systemPcs,
                diffQty = row.diffPcs.toDouble()
            )
        }
        viewModelScope.launch {
            _loading.value = true
            // LocalDate.toString gives the ISO yyyy-MM-dd form of the device's current date.
            val today = LocalDate.now().toString()
            repo.submitStocktake(
                warehouseId = warehouse.id,
                date = today,
                remark = "PDA 扫码盘点",
                items = stocktakeItems
            )
                .onSuccess {
                    // Once set, submitted stays true, since no code here resets it.
                    _submitted.value = true
                    _message.value = "盘点已提交"
                }
                .onFailure { _message.value = it.message ?: "提交失败" }
            _loading.value = false
        }
    }
}
