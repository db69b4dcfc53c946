package cn.obvonex.fabric.data.remote

/**
 * 服务端 401 事件 (仅限已登录 session 收到 401 时才发出).
 */
sealed class AuthError {
    /**
     * path is the encoded request path, including any prefix before "/api/".
     */
    data class Unauthorized(val path: String) : AuthError()
}
