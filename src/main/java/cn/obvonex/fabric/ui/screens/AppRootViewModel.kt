package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 根页面状态：是否已登录（null = 尚未读出）、当前用户与公司名、退出登录。 */
@HiltViewModel
class AppRootViewModel @Inject constructor(
    dataStore: DataStoreManager,
    private val authRepository: AuthRepository,
) : ViewModel() {
    val isLoggedIn: StateFlow<Boolean?> = dataStore.isLoggedIn.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val userName: StateFlow<String> = dataStore.userName.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val companyName: StateFlow<String> = dataStore.companyName.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    fun logout() {
        viewModelScope.launch { authRepository.logout() }
    }
}
