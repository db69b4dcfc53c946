package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.data.repository.StocktakeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 出入库单据列表：outbound = true 显示出库单，否则入库单。 */
@HiltViewModel
class InOutListViewModel @Inject constructor(private val repo: StocktakeRepository) : ViewModel() {
    data class UiState(
        val outbound: Boolean = true,
        val docs: List<StockDoc> = emptyList(),
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun select(outbound: Boolean) {
        if (outbound == _state.value.outbound) return
        _state.update { it.copy(outbound = outbound, docs = emptyList()) }
        load()
    }

    fun load() {
        val outbound = _state.value.outbound
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = if (outbound) repo.listOutOrders() else repo.listInOrders()
            // A tab switched during the request drops this answer; the new tab loads its own.
            if (_state.value.outbound != outbound) return@launch
            _state.update { s ->
                result.fold(
                    onSuccess = { s.copy(docs = it, loading = false) },
                    onFailure = { s.copy(loading = false, error = it.message ?: "加载失败") },
                )
            }
        }
    }
}
