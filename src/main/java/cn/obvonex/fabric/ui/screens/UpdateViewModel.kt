/*
 * Holds the update dialog's state in four flows and moves it through check, download and install.
 * checkOnce fills available from Updater.checkLatest. startUpdate then downloads that version,
 * reports its percent through progress, and stores the finished file in pendingApk. install hands
 * Updater's install intent for that file to the given activity. A non-null progress marks a
 * download in flight, and error keeps the last failure text until the next startUpdate.
 */
package cn.obvonex.fabric.ui.screens

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obvonex.fabric.core.update.AppVersionInfo
import cn.obvonex.fabric.core.update.Updater
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** 更新弹窗状态：可用的新版本、下载进度 (null = 未在下载)、错误、下载好的安装包。 */
@HiltViewModel
class UpdateViewModel @Inject constructor(private val updater: Updater) : ViewModel() {
    private val _available = MutableStateFlow<AppVersionInfo?>(null)
    val available: StateFlow<AppVersionInfo?> = _available.asStateFlow()
    private val _progress = MutableStateFlow<Int?>(null)
    val progress: StateFlow<Int?> = _progress.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _pendingApk = MutableStateFlow<File?>(null)
    val pendingApk: StateFlow<File?> = _pendingApk.asStateFlow()
    private var checked = false

    /** 每个进程只检查一次；检查失败不打扰用户。 */
    fun checkOnce() {
        if (checked) return
        // The flag is set before launching, so a second call while the check runs does nothing. It
        // belongs to this instance, and a failed check is not retried.
        checked = true
        viewModelScope.launch {
            runCatching { updater.checkLatest() }
                .onSuccess { _available.value = it }
                .onFailure { Timber.w(it, "update check failed") }
        }
    }

    fun startUpdate() {
        val info = _available.value ?: return
        // A non-null progress means a download is already running, so repeated taps start only
        // one.
        if (_progress.value != null) return
        _error.value = null
        // Progress is set to 0 before the coroutine starts, so the dialog shows progress at once
        // and the guard above already holds.
        _progress.value = 0
        viewModelScope.launch {
            runCatching { updater.download(info) { _progress.value = it } }
                .onSuccess { _pendingApk.value = it; _progress.value = null }
                .onFailure { _error.value = "下载失败：${it.message}"; _progress.value = null }
        }
    }

    /** 强制更新不可关闭。 */
    fun dismiss() {
        // A version marked forceUpdate stays in available, so the dialog cannot be dismissed.
        if (_available.value?.forceUpdate == true) return
        _available.value = null
    }

    fun install(activity: Activity) {
        val apk = _pendingApk.value ?: return
        activity.startActivity(updater.installIntent(apk))
    }
}
