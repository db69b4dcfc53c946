package cn.obvonex.fabric

import android.os.Looper
import cn.obvonex.fabric.data.remote.ApiService
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import org.robolectric.Shadows.shadowOf

/**
 * An ApiService for the repository and view-model tests: each call goes to [answer] with its
 * method name and arguments. An answer may suspend (await a gate), as a slow server would.
 */
fun fakeApi(answer: suspend (method: String, args: List<Any?>) -> Any?): ApiService =
    Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
        @Suppress("UNCHECKED_CAST")
        val completion = args.last() as Continuation<Any?>
        suspend { answer(method.name, args.dropLast(1)) }.startCoroutineUninterceptedOrReturn(completion)
    } as ApiService

/** Runs what the view models' coroutines queued on the main looper. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
