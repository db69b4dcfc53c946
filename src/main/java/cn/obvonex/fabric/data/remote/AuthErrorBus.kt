/*
 * A process-wide broadcast of 401 events to whoever collects events.
 */
package cn.obvonex.fabric.data.remote

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 服务端 401 事件 (仅限已登录 session 收到 401 时才发出). */
object AuthErrorBus {
    /**
     * With no replay, late collectors miss past events, and once four events are buffered the
     * oldest is dropped.
     */
    private val _events = MutableSharedFlow<AuthError>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<AuthError> = _events.asSharedFlow()
    fun emit401(path: String) { _events.tryEmit(AuthError.Unauthorized(path)) }
}
