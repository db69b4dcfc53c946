/*
 * Drives the picking screen for one sales order. load fetches the order, turns each product into a
 * LinePick, then attaches the inventory rolls already allocated to that product. Scans from
 * PdaScanManager go through onScan, which handles them one at a time under a mutex. It first
 * matches allocated rolls on any line, then falls back to a repository lookup for the active line.
 * The user can edit or remove picked rolls, and submit checks the lines, turns them into maps and
 * sends them. submit refuses while the pendingScans counter shows unfinished scans.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.data.model.DetailYard
import cn.obvonex.fabric.data.model.SalesOrder
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.repository.StocktakeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class PickDetailViewModel @Inject constructor(
    private val repo: StocktakeRepository,
    private val scanManager: PdaScanManager,
    savedState: SavedStateHandle,
) : ViewModel() {

    /**
     * A missing or non-numeric "id" argument yields 0, and that 0 is still passed to every
     * repository call.
     */
    private val orderId: Long = savedState.get<String>("id")?.toLongOrNull() ?: 0L

    private val _order = MutableStateFlow<SalesOrder?>(null); val order: StateFlow<SalesOrder?> = _order
    private val _lines = MutableStateFlow<List<LinePick>>(emptyList()); val lines: StateFlow<List<LinePick>> = _lines
    private val _activeLine = MutableStateFlow(0); val activeLine: StateFlow<Int> = _activeLine
    private val _loading = MutableStateFlow(true); val loading: StateFlow<Boolean> = _loading
    private val _message = MutableStateFlow<String?>(null); val message: StateFlow<String?> = _message
    private val _lastScan = MutableStateFlow<String?>(null); val lastScan: StateFlow<String?> = _lastScan
    private val _done = MutableStateFlow(false); val done: StateFlow<Boolean> = _done
    /**
     * Serialises scan handling so the duplicate checks and addPickedRoll for one scan finish
     * before the next scan reads the lines.
     */
    private val scanMutex = Mutex()
    /**
     * Counts scans that have been accepted but not yet finished. onScan increments it before
     * launching and decrements it in finally, and submit and the 32-scan cap both read it.
     */
    private val _pendingScans = MutableStateFlow(0)
    val pendingScans: StateFlow<Int> = _pendingScans

    init {
        load()
        // Scans that arrive while _loading is still true, which is its initial value, are dropped
        // by onScan's guard rather than queued.
        viewModelScope.launch { scanManager.scans.collect { onScan(it) } }
    }

    /**
     * Replaces the whole line list, so calling it again discards any rolls already picked. A
     * failed allocation fetch for one product only sets the message, and the loop continues with
     * the next product.
     */
    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // 先加载订单明细，再加载库存明细
            repo.getSalesOrderInfo(orderId).onSuccess { o ->
                _order.value = o
                // Lines appear before their allocations arrive. Each fetched list is patched in by
                // index i through update, so concurrent edits to other lines are kept.
                _lines.value = o.allProducts.map { LinePick(it) }
                // 对每个商品加载已分配库存明细
                o.allProducts.forEachIndexed { i, p ->
                    repo.listDetailYard(p.id).onSuccess { list ->
                        _lines.update { l -> l.mapIndexed { idx, line -> if (idx == i) line.copy(allocated = list) else line } }
                    }.onFailure { _message.value = it.message ?: "加载细码失败" }
                }
            }.onFailure { _message.value = it.message ?: "加载失败" }
            _loading.value = false
        }
    }

    /**
     * Not bounds-checked here; onScan rejects an out-of-range index only when the fallback path
     * needs it.
     */
    fun setActive(i: Int) { _activeLine.value = i }

    /** 把扫码结果分发：先按细码锁定行+卷，再款号锁定。 */
    fun onScan(code: String) {
        // Blank or whitespace-only codes, scans during loading, scans after a finished submit and
        // scans with no lines are all ignored silently.
        val normalized = code.trim()
        if (normalized.isBlank() || _loading.value || _done.value || _lines.value.isEmpty()) return
        // With 32 scans already queued, further scans are refused with a message instead of piling
        // up behind the mutex.
        if (_pendingScans.value >= 32) {
            _message.value = "正在处理较多扫码，请稍后再扫"
            return
        }

        // Captured before waiting on the mutex, so a setActive call made while this scan is queued
        // does not redirect it.
        val targetLine = _activeLine.value
        _pendingScans.update { it + 1 }
        viewModelScope.launch {
            try {
                scanMutex.withLock {
                    _lastScan.value = normalized
                    // The raw code is checked before the network lookup, so a repeated roll costs
                    // no repository call.
                    if (alreadyPicked(normalized)) {
                        _message.value = "该卷已配: $normalized"
                        return@launch
                    }

                    // The lookup may expand one scan into several candidate codes. All of them are
                    // checked against picked rolls and allocated details.
                    val lookupCodes = repo.resolveInventoryScanCodes(normalized)
                    if (alreadyPicked(lookupCodes)) {
                        _message.value = "该卷已配: $normalized"
                        return@launch
                    }

                    var matchedLineIdx = -1
                    var matchedDetail: DetailYard? = null
                    // There is no early exit, so if several lines hold a matching allocated roll,
                    // the last such line wins.
                    _lines.value.forEachIndexed { idx, line ->
                        val match = line.allocated.firstOrNull { detail -> detail.matchesAny(lookupCodes) }
                        if (match != null) {
                            matchedLineIdx = idx
                            matchedDetail = match
                        }
                    }

                    val detail = matchedDetail
                    if (detail != null) {
                        if (detail.yards <= 0.0) {
                            _message.value = "该卷数量为空，未加入配货"
                            return@launch
                        }
                        // Label fallback order: a non-blank roll number, then a positive id as
                        // text, then the scanned code. For example, rollNumber "" with id 57 gives
                        // "57".
                        val roll = detail.rollNumber?.ifBlank { null }
                            ?: detail.id.takeIf { it > 0 }?.toString()
                            ?: normalized
                        addPickedRoll(
                            matchedLineIdx,
                            PickedRoll(
                                roll,
                                detail.yards,
                                fromInventory = true,
                                location = detail.location.orEmpty(),
                                detailYardId = detail.id,
                                warehouseId = detail.warehouseId,
                            )
                        )
                        // Moves the selection to the line the roll belongs to, so the next
                        // unmatched scan targets that line.
                        _activeLine.value = matchedLineIdx
                        return@launch
                    }

                    // Reached only when no allocated roll matched. An unmatched scan can only go
                    // to the selected line.
                    if (targetLine !in _lines.value.indices) {
                        _message.value = "请先点选要配的行"
                        return@launch
                    }
                    val p = _lines.value[targetLine].product
                    val resolveResult = repo.findProductYardByScanCode(
                        productId = p.sampleId,
                        specId = p.specId,
                        preferredWarehouseId = p.warehouseId,
                        scanCode = normalized
                    )
                    // A failure ends the scan with its message. A success carrying null is handled
                    // below as "not found".
                    resolveResult.exceptionOrNull()?.let { err ->
                        _message.value = err.message ?: "加载细码失败"
                        return@launch
                    }
                    val stock = resolveResult.getOrNull()
                    when {
                        stock == null -> _message.value = "未找到该卷库存，未加入配货"
                        // Catches the same roll reached through a different scan code, by matching
                        // stock id or roll number.
                        alreadyPicked(stock) -> _message.value = "该卷已配: ${stock.rollNumber.orEmpty().ifBlank { stock.id.toString() }}"
                        stock.yards <= 0.0 -> _message.value = "该卷库存数量为空，未加入配货"
                        else -> addPickedRoll(targetLine, stock.toPickedRoll(normalized))
                    }
                }
            } finally {
                // Runs on every return@launch as well, so the counter cannot stay raised after an
                // early exit.
                _pendingScans.update { it - 1 }
            }
        }
    }

    /**
     * A picked roll matches by case-insensitive roll number, or by its detailYardId as text when
     * that id is positive.
     */
    private fun alreadyPicked(code: String, lines: List<LinePick> = _lines.value): Boolean {
        return lines.any { line ->
            line.picked.any { roll ->
                roll.rollNumber.equals(code, ignoreCase = true) ||
                    (roll.detailYardId > 0 && roll.detailYardId.toString() == code)
            }
        }
    }

    private fun alreadyPicked(codes: Iterable<String>, lines: List<LinePick> = _lines.value): Boolean {
        return codes.any { alreadyPicked(it, lines) }
    }

    /**
     * Same rule as alreadyPicked, applied to an allocated detail: roll number ignoring case, or
     * its positive id as text.
     */
    private fun DetailYard.matchesAny(codes: Iterable<String>): Boolean {
        return codes.any { code ->
            rollNumber.equals(code, ignoreCase = true) || (id > 0L && id.toString() == code)
        }
    }

    /**
     * A zero id or a blank roll number on the stock record is never used for matching, so such
     * fields cannot collide with other rolls.
     */
    private fun alreadyPicked(yard: StockYard, lines: List<LinePick> = _lines.value): Boolean {
        return lines.any { line ->
            line.picked.any { roll ->
                (yard.id > 0L && roll.detailYardId == yard.id) ||
                    (!yard.rollNumber.isNullOrBlank() && roll.rollNumber.equals(yard.rollNumber, ignoreCase = true))
            }
        }
    }

    private fun StockYard.toPickedRoll(scanCode: String): PickedRoll {
        val roll = rollNumber?.ifBlank { null }
            ?: id.takeIf { it > 0 }?.toString()
            ?: scanCode
        return PickedRoll(
            rollNumber = roll,
            yards = yards,
            fromInventory = true,
            location = location.orEmpty(),
            detailYardId = id,
            warehouseId = warehouseId,
        )
    }

    private fun addPickedRoll(lineIdx: Int, pickedRoll: PickedRoll) {
        _lines.update { l ->
            l.mapIndexed { idx, line ->
                if (idx == lineIdx) line.copy(picked = line.picked + pickedRoll) else line
            }
        }
        val roll = pickedRoll.rollNumber
        // The piece total in the message is summed over all lines after the update, not only the
        // line that changed.
        val total = _lines.value.sumOf { it.pickedPcs }
        _message.value = "已配 $roll · 共 $total 匹"
    }

    fun setRollYards(lineIdx: Int, rollNumber: String, yards: String) {
        // Unparseable input becomes 0.0 yards. submit then blocks until the value is corrected.
        val y = yards.toDoubleOrNull() ?: 0.0
        _lines.update { l -> l.mapIndexed { idx, line ->
            if (idx != lineIdx) line else line.copy(picked = line.picked.map { pr -> if (pr.rollNumber == rollNumber) pr.copy(yards = y) else pr })
        } }
    }

    fun removeRoll(lineIdx: Int, rollNumber: String) {
        _lines.update { l -> l.mapIndexed { idx, line ->
            if (idx != lineIdx) line else line.copy(picked = line.picked.filterNot { pr -> pr.rollNumber == rollNumber })
        } }
    }

    fun clearMessage() { _message.value = null }

    /**
     * Only lines with picked rolls are sent. The item warehouse is the first roll warehouse above
     * 0, else the product's own warehouse, and that also fills rolls without one.
     */
    private fun buildProductList(isFinal: Boolean): List<Map<String, Any>> {
        return _lines.value.filter { it.picked.isNotEmpty() }.map { lp ->
            val p = lp.product
            val itemWarehouseId = lp.picked.firstNotNullOfOrNull { roll ->
                roll.warehouseId.takeIf { it > 0L }
            } ?: p.warehouseId
            mapOf(
                "id" to p.id,
                "salesOrderId" to orderId,
                "sampleId" to p.sampleId,
                "specId" to p.specId,
                "specCode" to p.specCode,
                "specName" to p.specName,
                "count" to lp.pickedYards,
                "pieces" to lp.pickedPcs,
                "price" to p.price,
                "amount" to p.amount,
                "warehouseId" to itemWarehouseId,
                "dyeLot" to p.dyeLot,
                "detailYardList" to lp.picked.map { pr ->
                    mapOf(
                        "id" to pr.detailYardId,
                        "salesProductId" to p.id,
                        "salesOrderId" to orderId,
                        "rollNumber" to pr.rollNumber,
                        "yards" to pr.yards,
                        "pricingYards" to pr.yards,
                        "isInput" to true,
                        "delivered" to (isFinal && pr.fromInventory),
                        "warehouseId" to (pr.warehouseId.takeIf { it > 0L } ?: itemWarehouseId),
                        "specId" to p.specId,
                        "dyeLot" to p.dyeLot,
                    )
                },
                "detailYardDelIds" to emptyList<Long>(),
            )
        }
    }

    fun submit(isFinal: Boolean) {
        // After a successful submit, _done blocks any further scans and submits.
        if (_loading.value || _done.value) return
        // Ensures no queued scan can change the lines after they have been validated.
        if (_pendingScans.value > 0) {
            _message.value = "扫码处理中，请稍后提交"
            return
        }
        val linesSnapshot = _lines.value
        val pickedLines = linesSnapshot.filter { it.picked.isNotEmpty() }
        if (pickedLines.isEmpty()) { _message.value = "还没扫到任何卷"; return }
        if (isFinal) {
            // On final submit, a line counts as unpicked if it has a target count or pieces but no
            // rolls. Its name falls back to its position, so index 2 shows "第3行".
            linesSnapshot.withIndex().firstNotNullOfOrNull { (index, line) ->
                val incomplete = (line.targetCount > 0 || line.product.pieces > 0) && line.picked.isEmpty()
                if (incomplete) {
                    listOf(line.product.code, line.product.specName.ifBlank { line.product.name })
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                        .ifBlank { "第${index + 1}行" }
                } else null
            }?.let { name ->
                _message.value = "还有商品未配货: $name"
                return
            }
        }
        // 库存匹配结果必须无未知卷
        if (pickedLines.flatMap { it.picked }.any { !it.fromInventory || it.detailYardId <= 0 }) {
            _message.value = "只能提交已匹配库存的整匹布"
            return
        }
        if (pickedLines.any { it.picked.any { p -> p.yards <= 0 } }) { _message.value = "有卷数量为空"; return }
        viewModelScope.launch {
            _loading.value = true
            // Built when the coroutine runs, from the current _lines rather than linesSnapshot.
            val products = buildProductList(isFinal)
            repo.submitPick(orderId, products, isFinal)
                .onSuccess { _done.value = true; _message.value = if (isFinal) "配货完成" else "已暂存" }
                .onFailure { _message.value = it.message ?: "提交失败" }
            // Runs after both success and failure, so a failed submit can be retried.
            _loading.value = false
        }
    }
}
