/*
 * Holds the login form as StateFlows, checks it and passes it to AuthRepository on viewModelScope.
 * The setters write the fields. sendCode and login read the current values and report any failure
 * through error. login also sets loading, and on success it clears password, code and codeSent.
 * smsMode picks which credential and which repository call login uses.
 */
package cn.obvonex.fabric.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _mobile = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobile.asStateFlow()
    /**
     * Trimming keeps surrounding whitespace out of the 11-character length checks in sendCode and
     * login.
     */
    fun setMobile(v: String) { _mobile.value = v.trim() }

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()
    /**
     * Unlike mobile and code, the password is stored untrimmed.
     */
    fun setPassword(v: String) { _password.value = v }

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()
    fun setCode(v: String) { _code.value = v.trim() }

    private val _smsMode = MutableStateFlow(false)
    val smsMode: StateFlow<Boolean> = _smsMode.asStateFlow()
    fun toggleSmsMode() { _smsMode.value = !_smsMode.value; _error.value = null }

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _codeSent = MutableStateFlow(false)
    val codeSent: StateFlow<Boolean> = _codeSent.asStateFlow()

    fun clearError() { _error.value = null }

    fun sendCode() {
        val m = _mobile.value
        // Only the length is checked, so a 10-character entry is rejected before any network call.
        if (m.length != 11) { _error.value = "请输入 11 位手机号"; return }
        viewModelScope.launch {
            authRepository.sendSmsCode(m)
                .onSuccess { _codeSent.value = true }
                .onFailure { _error.value = it.message ?: "验证码发送失败" }
        }
    }

    fun login() {
        // Drops repeated calls while a request runs, because loading stays true until the
        // coroutine sets it back.
        if (_loading.value) return
        val m = _mobile.value
        // The first matching case wins, so in SMS mode an empty mobile fails the length rule
        // before the code rule.
        when {
            _smsMode.value && m.length != 11 -> { _error.value = "请输入 11 位手机号"; return }
            !_smsMode.value && m.isBlank() -> { _error.value = "请输入手机号 / 账号"; return }
            _smsMode.value && _code.value.isBlank() -> { _error.value = "请输入验证码"; return }
            !_smsMode.value && _password.value.isBlank() -> { _error.value = "请输入密码"; return }
        }

        _loading.value = true
        _error.value = null
        // Mode and credential are read before launching, so toggling during the request cannot
        // switch the call made.
        val useSms = _smsMode.value
        val credential = if (useSms) _code.value else _password.value

        viewModelScope.launch {
            val result = if (useSms) {
                authRepository.loginWithSmsCode(m, credential)
            } else {
                authRepository.loginWithPassword(m, credential)
            }
            _loading.value = false
            if (result.isSuccess) {
                _password.value = ""
                _code.value = ""
                _codeSent.value = false
            }
            result.onFailure { _error.value = it.message ?: "登录失败" }
        }
    }
}
