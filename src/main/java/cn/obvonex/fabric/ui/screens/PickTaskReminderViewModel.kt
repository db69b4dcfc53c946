/*
 * Fetches pick orders once on start and then every 60 seconds, checks their ids against the set
 * kept for the current session, and publishes the task count and a message about newly seen tasks.
 * start launches a single loop in viewModelScope, and stop cancels it and resets both flows.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.repository.StocktakeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 配货任务提醒：周期拉取配货单、记忆已提醒的任务 id、提示新任务 */
@HiltViewModel
class PickTaskReminderViewModel @Inject constructor(
    private val repo: StocktakeRepository,
    private val dataStore: DataStoreManager,
) : ViewModel() {

    private val _reminder = MutableStateFlow<String?>(null)
    val reminder: StateFlow<String?> = _reminder

    private var pollJob: Job? = null

    /** 启动轮询（防重复启动） */
    fun start() {
        // A second start while the loop is still active does nothing, so only one poll loop runs.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // 启动时立即拉取一次，有新增就提示
            refresh()
            while (true) {
                // delay is a cancellation point, so stop ends the loop at its next wait.
                delay(60_000)  // 每分钟轮询
                refresh()
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        _taskCount.value = 0
        _reminder.value = null
    }

    fun clearReminder() { _reminder.value = null }

    /** 当前配货任务数 */
    private val _taskCount = MutableStateFlow(0)
    val taskCount: StateFlow<Int> = _taskCount

    private suspend fun refresh() {
        // Without a session nothing is fetched and both flows keep their values.
        val session = dataStore.currentSession() ?: return
        repo.listPickOrders(true, true).onSuccess { list ->
            val ids = list.map { it.id }.filter { it > 0 }.toSet()
            // A null result ends this refresh before the count or the reminder changes.
            val known = dataStore.rememberPickTasks(session, ids) ?: return
            // The count includes orders whose id is not positive, even though those are left out
            // of ids and fresh.
            _taskCount.value = list.size
            val fresh = list.filter { it.id > 0 && it.id !in known }
            // When no order is new, the reminder keeps its earlier text instead of being cleared.
            if (fresh.isNotEmpty()) {
                val one = fresh.first()
                // For one new order with a blank sn and clientName "A", the text is "新的配货任务: A".
                // For three new orders, it is "有 3 个新的配货任务".
                _reminder.value = if (fresh.size == 1) {
                    "新的配货任务: " + (one.sn.ifBlank { one.clientName.ifBlank { "待配货销货单" } })
                } else {
                    "有 ${fresh.size} 个新的配货任务"
                }
            }
        }
    }
}
