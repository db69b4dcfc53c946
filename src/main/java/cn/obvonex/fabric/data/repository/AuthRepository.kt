/*
 * Handles password and SMS-code login, SMS code sending and logout through the API. Each login or
 * code send first checks the server's PDA capability, then calls the endpoint and treats any code
 * other than 200 as failure. Errors become Result.failure, but coroutine cancellation is rethrown.
 * A successful login is saved to the data store with the mobile number.
 */
package cn.obvonex.fabric.data.repository

import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.model.LoginRequest
import cn.obvonex.fabric.data.model.SendCodeRequest
import cn.obvonex.fabric.data.model.User
import cn.obvonex.fabric.data.model.supportsPdaLogin
import cn.obvonex.fabric.data.remote.ApiService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AuthRepository @Inject constructor(
    private val apiService: ApiService,
    private val dataStore: DataStoreManager
) {

    suspend fun loginWithPassword(mobile: String, password: String) = login(
        LoginRequest(
            mobile = mobile,
            password = password,
            type = "mobile_password"
        )
    )

    suspend fun loginWithSmsCode(mobile: String, code: String) = login(
        LoginRequest(
            mobile = mobile,
            code = code,
            type = "mobile"
        )
    )

    /**
     * Throws if the capability call fails or reports no support, so credentials are never sent in
     * either case.
     */
    private suspend fun requirePdaLogin() {
        val supported = try {
            apiService.pdaCapabilities().supportsPdaLogin()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // 不能确认独立登录可用时不发送认证请求
            throw IllegalStateException("无法确认 PDA 独立登录已启用，请检查服务后重试", error)
        }
        check(supported) { "当前服务尚未启用兼容的 PDA 独立登录，请联系管理员" }
    }

    private suspend fun login(request: LoginRequest): Result<User> = authResult {
        requirePdaLogin()
        val response = apiService.login(request)
        val user = response.data
        // A 200 code with null data still fails. A blank message falls back to the default text.
        if (response.code != 200 || user == null) {
            throw IllegalStateException(response.msg.ifBlank { "登录失败" })
        }
        // orEmpty stores an empty string when the request has no mobile.
        dataStore.savePdaLogin(user, request.mobile.orEmpty())
        user
    }

    suspend fun sendSmsCode(mobile: String): Result<Unit> = authResult {
        requirePdaLogin()
        val response = apiService.sendSmsCode(SendCodeRequest(mobile))
        if (response.code != 200) {
            throw IllegalStateException(response.msg.ifBlank { "验证码发送失败" })
        }
    }

    suspend fun logout() {
        // With no stored session, it returns without calling the API. The remote logout result is
        // discarded, so its failure never reaches the caller.
        val session = dataStore.takeForLogout() ?: return
        authResult { apiService.logout(session) }
    }

    private suspend inline fun <T> authResult(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
}
