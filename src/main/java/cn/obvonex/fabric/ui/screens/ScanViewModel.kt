/*
 * Collects the scan manager's flow into a newest-first list for the UI while the ViewModel lives.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.scan.PdaScanManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ScanViewModel @Inject constructor(private val scanManager: PdaScanManager) : ViewModel() {
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()
    // Newest scan first, keeping at most 100 entries
    init { viewModelScope.launch { scanManager.scans.collect { e -> _recent.value = (listOf(e) + _recent.value).take(100) } } }
    /**
     * Goes through the scan manager, not the list; it reaches recent only via the scans flow.
     */
    fun emit(code: String) { scanManager.emit(code) }
    /**
     * Collection keeps running, so later scans refill the list.
     */
    fun clear() { _recent.value = emptyList() }
}
