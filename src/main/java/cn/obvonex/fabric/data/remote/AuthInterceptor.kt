/*
 * Adds auth headers to each OkHttp request and turns a server 401 into a cleared session plus an
 * AuthErrorBus event. Public paths go out with only the platform and content-type headers. Logout
 * takes its session from the request tag, and every other call takes it from DataStore through
 * runBlocking. A missing or invalid session throws IOException before anything is sent.
 */
package cn.obvonex.fabric.data.remote

import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.model.PDA_PLATFORM
import cn.obvonex.fabric.data.model.PdaSession

import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给每个请求注入 platform/token/id/cid, 401 时触发 logout 事件.
 *
 *  - 公开路径跳过鉴权 header
 *  - 已登录 session 中收到 401 → 清空会话 + emit AuthErrorBus event
 *  - 无有效 session → 直接抛 IOException, 不 emit
 *  - `@Tag(PdaSession::class)` 注入的 session 仅用于 logout, 其他请求走 DataStore.current
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val dataStore: DataStoreManager,
) : Interceptor {

    companion object {
        private val PUBLIC_PATHS = setOf(
            "pda/clientCapabilities",
            "pda/login",                // 登录
            "user/sendTextCode",        // 验证码
            "public/roll/info",         // 公开 key 查询
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // Matching uses the part after the last "/api/": for "/app/api/pda/login" that part is
        // "pda/login", a public path. A path without "/api/" is compared whole, keeps its leading
        // slash and so never matches.
        val path = req.url.encodedPath
        val baseHeaders = req.newBuilder()
            .header("platform", PDA_PLATFORM)
            .header("Content-Type", "application/json")
            .removeHeader("token")
            .removeHeader("id")
            .removeHeader("cid")
        // 公开路径 ("/api/" 之后的部分比较): 跳过 token 注入, 也跳过 401 检查.
        if (path.substringAfterLast("/api/") in PUBLIC_PATHS) {
            return chain.proceed(baseHeaders.build())
        }
        val isLogout = path.endsWith("/logout")
        val session = if (isLogout) req.tag(PdaSession::class.java)
        else runBlocking { dataStore.currentSession() }
        if (session == null || !session.isValid) {
            throw IOException("请重新登录 PDA")
        }
        baseHeaders
            .header("token", session.token)
            .header("id", session.userId.toString())
            .header("cid", if (path.endsWith("/company/listUserCompany")) "0" else session.companyId.toString())
        val response = chain.proceed(baseHeaders.build())
        if (!isLogout) {
            if (response.code == 401) {
                // Only the session that received the 401 is cleared, and the event is emitted only
                // when clearIfCurrent returns true.
                val cleared = runBlocking { dataStore.clearIfCurrent(session) }
                if (cleared) AuthErrorBus.emit401(path)
            } else {
                // If the stored session changed while the request was running, the response is
                // closed and dropped, so the caller cannot apply it to the newly signed-in
                // account.
                val currentSession = runBlocking { dataStore.currentSession() }
                if (currentSession != session) {
                    response.close()
                    throw IOException("登录账号已切换，请重新核对操作结果")
                }
            }
        }
        return response
    }
}
