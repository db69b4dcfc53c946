/*
 * Holds the state of a scan-driven outbound or transfer screen: the warehouse list, the chosen
 * source and target, rows of scanned rolls grouped by item, and codes that matched nothing. Each
 * piece of state is a private MutableStateFlow exposed read-only. Choosing a source resets the
 * rows and loads that source's inventory as rows. Each scan from the PDA manager is then looked up
 * in that source and either added to a row or recorded as unmatched, with feedback. submit sends
 * only rows holding rolls, and sets done on success.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.repository.StockYardGroup
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.util.matchesYard
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ScanOpsViewModel @Inject constructor(
    private val repo: StocktakeRepository,
    private val scanManager: PdaScanManager,
    private val feedback: ScanFeedback,
) : ViewModel() {

    private val _warehouses = MutableStateFlow<List<Warehouse>>(emptyList())
    val warehouses: StateFlow<List<Warehouse>> = _warehouses.asStateFlow()
    private val _from = MutableStateFlow<Warehouse?>(null)
    val from: StateFlow<Warehouse?> = _from.asStateFlow()
    private val _to = MutableStateFlow<Warehouse?>(null)
    val to: StateFlow<Warehouse?> = _to.asStateFlow()
    private val _rows = MutableStateFlow<List<OpsRow>>(emptyList())
    val rows: StateFlow<List<OpsRow>> = _rows.asStateFlow()
    private val _unmatched = MutableStateFlow<List<String>>(emptyList())
    val unmatched: StateFlow<List<String>> = _unmatched.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _lastScan = MutableStateFlow<String?>(null)
    val lastScan: StateFlow<String?> = _lastScan.asStateFlow()
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()
    /**
     * The inventory load for the current source. selectFrom cancels it and scans wait for it.
     */
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            repo.listWarehouses()
                .onSuccess { list ->
                    _warehouses.value = list
                    // A source chosen before the list arrives is kept. With exactly one warehouse,
                    // that one is chosen; otherwise the first flagged as default, if any.
                    // selectFrom returns Unit, so the fallback only runs when the list does not
                    // have exactly one entry.
                    if (_from.value == null) {
                        list.singleOrNull()?.let(::selectFrom)
                            ?: list.firstOrNull { it.isDefault }?.let(::selectFrom)
                    }
                }
                .onFailure { _message.value = it.message ?: "获取仓库失败" }
        }
        // Every scan the manager emits goes through onScan for the whole life of the view model.
        viewModelScope.launch { scanManager.scans.collect(::onScan) }
    }

    fun selectFrom(w: Warehouse) {
        _from.value = w
        _rows.value = emptyList()
        _unmatched.value = emptyList()
        // Choosing the current target as source clears the target, so the two stay distinct.
        if (_to.value?.id == w.id) {
            _to.value = null
            _message.value = "调出和调入仓库不能相同"
        }
        // A load still running for the previous source is cancelled, so it cannot overwrite these rows.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            // If this job was cancelled while loading, ensureActive throws here. Stale inventory
            // is then never applied, and the loading flag is left to the newer job.
            repo.loadInventory(w.id).also { ensureActive() }
                .onSuccess { inventory -> _rows.value = inventory.map { OpsRow(it) } }
                .onFailure { _message.value = it.message ?: "加载库存失败" }
            _loading.value = false
        }
    }

    fun selectTo(w: Warehouse) {
        if (_from.value?.id == w.id) {
            _message.value = "调出和调入仓库不能相同"
            return
        }
        _to.value = w
    }

    fun onScan(code: String) {
        // Without a source, no lookup is made and the code is not recorded.
        val current = _from.value ?: run {
            _message.value = "请先选择仓库"
            return
        }
        _lastScan.value = "最近扫码: $code"
        viewModelScope.launch {
            // A scan waits for the source's inventory, which would otherwise replace its row.
            loadJob?.join()
            // The lookup uses the source captured when the scan arrived. A null yard means no roll
            // in stock matched. A failed lookup shows the error and also counts the code as
            // unmatched.
            repo.findSpecificYardByScanCode(current.id, code)
                .onSuccess { yard ->
                    if (yard == null) markUnmatched(code) else markMatched(yard, code)
                }
                .onFailure {
                    _message.value = it.message ?: "加载细码失败"
                    markUnmatched(code)
                }
        }
    }

    private fun markMatched(yard: StockYard, scanCode: String) {
        val current = _rows.value
        // A roll already in any row is not added twice. The scan gets unmatched feedback and a
        // message naming the roll.
        val alreadyScanned = current.any { row -> row.selectedYards.any { sameYard(it, yard) } }
        if (alreadyScanned) {
            val label = yard.displayRoll()
            _lastScan.value = "最近扫码: $scanCode\n该卷已扫: $label"
            _message.value = "该卷已扫: $label"
            feedback.unmatched()
            return
        }
        // The roll joins the first row whose item matches it. If none does, a new row built from
        // the roll alone is appended.
        val index = current.indexOfFirst { it.item.matchesYard(yard) }
        val next = if (index >= 0) {
            val row = current[index]
            current.toMutableList().apply { set(index, row.copy(selectedYards = row.selectedYards + yard)) }
        } else {
            current + OpsRow(item = yard.toStocktakeItem(), selectedYards = listOf(yard))
        }
        _rows.value = next
        val label = "卷 ${yard.displayRoll()} · ${trimQty(yard.yards)}米"
        _lastScan.value = "最近扫码: $scanCode\n已加入: $label"
        feedback.matched(label)
    }

    private fun markUnmatched(code: String) {
        _lastScan.value = "最近扫码: $code\n未匹配到在库卷"
        // The newest unmatched code goes first, and repeated codes are kept.
        _unmatched.value = listOf(code) + _unmatched.value
        feedback.unmatched()
    }

    fun removeYard(rowIndex: Int, yard: StockYard) {
        val rows = _rows.value.toMutableList()
        // An index outside the rows is ignored. A row whose last roll is removed stays in the
        // list, and submit skips it.
        if (rowIndex !in rows.indices) return
        val row = rows[rowIndex]
        rows[rowIndex] = row.copy(selectedYards = row.selectedYards.filterNot { sameYard(it, yard) })
        _rows.value = rows
    }

    fun clearMessage() { _message.value = null }

    fun submit(mode: ScanOpsMode) {
        // Without a source, submit does nothing and shows no message.
        val fromWarehouse = _from.value ?: return
        val groups = _rows.value
            .filter { it.selectedYards.isNotEmpty() }
            .map { StockYardGroup(it.item, it.selectedYards) }
        if (groups.isEmpty()) {
            _message.value = "还没扫到任何卷"
            return
        }
        // Only a transfer needs a target, and it must differ from the source.
        if (mode == ScanOpsMode.TRANSFER) {
            val to = _to.value ?: run {
                _message.value = "请选择调入仓库"
                return
            }
            if (to.id == fromWarehouse.id) {
                _message.value = "调出和调入仓库不能相同"
                return
            }
        }
        viewModelScope.launch {
            _loading.value = true
            val result = when (mode) {
                ScanOpsMode.OUTBOUND -> repo.submitOutbound(fromWarehouse.id, fromWarehouse.name, groups)
                // The target was checked before launch, so it is expected to be set here.
                ScanOpsMode.TRANSFER -> repo.submitTransfer(fromWarehouse.id, _to.value!!.id, groups)
            }
            // Loading ends before the result is handled, whether the call succeeded or failed.
            _loading.value = false
            result
                .onSuccess {
                    // The rows are left unchanged; done tells the screen the submission went
                    // through.
                    _done.value = true
                    _message.value = "提交成功"
                }
                .onFailure { _message.value = it.message ?: "提交失败" }
        }
    }
}
