/*
 * Loads the pick-order list from the repository as soon as the view model is created and exposes
 * it to the screen, together with a loading flag and an error message. reload fetches the list
 * inside viewModelScope. On success, enrichPickSummaries fills in the documents that lack
 * summaries. On failure, the error text goes into message until clearMessage resets it.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.data.repository.StocktakeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PickingViewModel @Inject constructor(
    private val repo: StocktakeRepository,
) : ViewModel() {

    private val _orders = MutableStateFlow<List<StockDoc>>(emptyList())
    val orders: StateFlow<List<StockDoc>> = _orders
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * loading starts as true, so the screen shows the loading state before this first fetch
     * finishes.
     */
    init { reload() }

    fun reload() {
        viewModelScope.launch {
            _loading.value = true
            repo.listPickOrders().onSuccess {
                _orders.value = enrichPickSummaries(it)
            }.onFailure { _message.value = it.message }
            // Reached after either outcome of the Result, so loading is cleared on both success
            // and failure.
            _loading.value = false
        }
    }

    // 列表里没有件数/数量的单据, 用销售单详情补全汇总信息
    private suspend fun enrichPickSummaries(docs: List<StockDoc>): List<StockDoc> {
        return docs.map { doc ->
            if (doc.displayPieces > 0 || doc.displayCount > 0) return@map doc
            // Lookups run one after another, one per document without a summary. A failed lookup
            // keeps that document as it was instead of failing the whole list.
            val order = repo.getSalesOrderInfo(doc.id).getOrNull() ?: return@map doc
            val products = order.allProducts
            // Header fields from the list win. Order values only fill blank strings or
            // non-positive ids and timestamps.
            doc.copy(
                date = doc.date.ifBlank { order.date },
                clientName = doc.clientName.ifBlank { order.clientName },
                totalPieces = products.sumOf { it.pieces },
                totalCount = products.sumOf { p -> if (p.submitCount > 0) p.submitCount else p.count },
                productList = products,
                pickStatus = doc.pickStatus.ifBlank { order.pickStatus },
                pickerId = if (doc.pickerId > 0) doc.pickerId else order.pickerId,
                pickerName = doc.pickerName.ifBlank { order.pickerName },
                pickAssignedAt = if (doc.pickAssignedAt > 0) doc.pickAssignedAt else order.pickAssignedAt,
            )
        }
    }

    fun clearMessage() { _message.value = null }
}
