/*
 * Sends requests through an OkHttpClient whose only interceptor is AuthInterceptor to a JDK
 * HttpServer on a loopback port, and records each request's path with its token, id, cid and
 * platform headers in seen. Tests steer the server by setting status, body and duringCall;
 * duringCall runs inside the handler before the reply, so a test can switch the stored account
 * while a request is still in flight. The interceptor and the tests share one DataStoreManager,
 * and signIn writes it through savePdaLogin. Assertions read seen, the returned code or thrown
 * IOException, the store and AuthErrorBus.
 */
package cn.obvonex.fabric.data.remote

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.model.PdaSession
import cn.obvonex.fabric.data.model.User
import cn.obvonex.fabric.data.model.supportsPdaLogin
import cn.obvonex.fabric.data.repository.AuthRepository
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The session rules every request rests on (J2-J5): public paths, headers, 401, account switch. */
class AuthInterceptorTest {
    private val tokenA = "jpda1_" + "a".repeat(64)
    private val tokenB = "jpda1_" + "b".repeat(64)
    /**
     * A new, empty preferences file for each test instance, with no migration installed.
     */
    private val store = DataStoreManager(PreferenceDataStoreFactory.create {
        File.createTempFile("auth", ".preferences_pb").also { it.delete(); it.deleteOnExit() }
    })

    /** Requests the server saw: path to headers. */
    private val seen = CopyOnWriteArrayList<Pair<String, Map<String, String?>>>()
    /**
     * Status code the handler sends for every request until a test changes it.
     */
    private var status = 200
    /**
     * The default reply is a success envelope with null data, which is enough for calls that only
     * check the code.
     */
    private var body = """{"code":200,"msg":"","data":null}"""
    /**
     * Runs on the server's thread while the client is still waiting, which is how the tests switch
     * accounts in the middle of a call.
     */
    private var duringCall: () -> Unit = {}
    /**
     * Port 0 lets the system pick a free port; url and the Retrofit base read it back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += ex.requestURI.path to listOf("token", "id", "cid", "platform").associateWith { ex.requestHeaders.getFirst(it) }
            duringCall()
            val bytes = body.toByteArray()
            // The exact length is declared so the client reads the whole body before the exchange
            // closes.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The interceptor holds the same store the tests sign into, so every request sees the session
     * the test just saved.
     */
    private val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build()

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/api/$path"
    private fun get(path: String, tag: PdaSession? = null): Int {
        // The PdaSession tag is keyed by its class; the logout test uses it to send a given
        // session rather than the one stored.
        val request = Request.Builder().url(url(path)).apply { tag?.let { tag(PdaSession::class.java, it) } }.build()
        // use closes the response, and only the status code is returned to the test.
        return client.newCall(request).execute().use { it.code }
    }
    private fun signIn(token: String, id: Long) = runBlocking {
        // defaultCompany 3 is what later shows up as the cid header "3".
        store.savePdaLogin(User(id = id, name = "n$id", token = token, defaultCompany = 3), "13800000000")
    }

    @Test
    fun publicPathsGoWithoutSessionHeadersOthersNeedAValidSession() {
        get("pda/login")
        // A public path carries no session headers but still sends platform pda.
        assertEquals(mapOf("token" to null, "id" to null, "cid" to null, "platform" to "pda"), seen.single().second)

        try {
            get("warehouse/list")
            throw AssertionError("a request without a session must not be sent")
        } catch (expected: IOException) {
        }
        assertEquals(1, seen.size)

        signIn(tokenA, 7)
        get("warehouse/list")
        assertEquals(mapOf("token" to tokenA, "id" to "7", "cid" to "3", "platform" to "pda"), seen.last().second)
        get("company/listUserCompany")
        // company/listUserCompany goes out with cid 0 even though the session's company is 3.
        assertEquals("0", seen.last().second["cid"])
    }

    @Test
    fun unauthorizedClearsOnlyTheCurrentSessionAndTellsOnce() = runBlocking {
        signIn(tokenA, 7)
        status = 401
        // UNDISPATCHED starts collecting before get runs, so an event emitted during the request
        // is not missed; the timeout makes a missing event come back as null.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(2000) { AuthErrorBus.events.first() } }
        get("warehouse/list")
        // The event names the request path of the refused call.
        assertEquals(AuthError.Unauthorized("/api/warehouse/list"), event.await())
        assertNull(store.currentSession())

        // A late 401 for an account that was replaced meanwhile leaves the new one alone, silently.
        signIn(tokenA, 7)
        // The 401 answers a request made as user 7, but by the time it arrives user 8 is stored.
        duringCall = { signIn(tokenB, 8) }
        // Nothing is expected here, so a shorter timeout is enough and null is the passing result.
        val late = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(500) { AuthErrorBus.events.first() } }
        get("warehouse/list")
        assertNull(late.await())
        assertEquals(PdaSession(tokenB, 8, 3), store.currentSession())
    }

    @Test
    fun answersForAnAccountSwitchedMidCallAreDroppedButLogoutUsesItsTag() {
        // The server answers 200 here, yet the reply is replaced by an IOException because the
        // stored account changed during the call.
        signIn(tokenA, 7)
        duringCall = { signIn(tokenB, 8) }
        try {
            get("warehouse/list")
            throw AssertionError("an answer for the old account must not reach the caller")
        } catch (expected: IOException) {
            assertEquals("登录账号已切换，请重新核对操作结果", expected.message)
        }

        duringCall = {}
        status = 401
        // With the tag, the request carries user 7's token and the 401 is handed back as a plain
        // code, while user 8 stays signed in.
        assertEquals(401, get("logout", tag = PdaSession(tokenA, 7, 3)))
        assertEquals(tokenA, seen.last().second["token"])
        assertEquals("logout never clears the current session", PdaSession(tokenB, 8, 3), runBlocking { store.currentSession() })
    }

    @Test
    fun signInIsRefusedBeforeAnyCredentialUnlessTheServerConfirmsPdaLogin() = runBlocking {
        // supportsPdaLogin accepts only a numeric code 200 with protocolVersion 1, platform pda
        // and a boolean true isolatedSession; each listed answer breaks exactly one of these.
        val confirmed = """{"code":200,"data":{"protocolVersion":1,"platform":"pda","isolatedSession":true}}"""
        assertTrue(JsonParser.parseString(confirmed).asJsonObject.supportsPdaLogin())
        for (answer in listOf(
            """{"code":"200","data":{"protocolVersion":1,"platform":"pda","isolatedSession":true}}""",
            """{"code":200,"data":{"protocolVersion":1,"platform":"pda","isolatedSession":"true"}}""",
            """{"code":200,"data":{"protocolVersion":2,"platform":"pda","isolatedSession":true}}""",
            """{"code":200,"data":{"protocolVersion":1,"platform":"web","isolatedSession":true}}""",
        )) assertFalse(answer, JsonParser.parseString(answer).asJsonObject.supportsPdaLogin())

        // From here the server answers every path with a capability reply for the web platform.
        body = """{"code":200,"data":{"protocolVersion":1,"platform":"web","isolatedSession":true}}"""
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:${server.address.port}/api/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        // loginWithPassword asks for the capabilities first; when they are refused it returns a
        // failed Result, and seen shows no other request went out.
        val result = AuthRepository(api, store).loginWithPassword("13800000000", "secret")
        assertEquals("当前服务尚未启用兼容的 PDA 独立登录，请联系管理员", result.exceptionOrNull()?.message)
        assertEquals(listOf("/api/pda/clientCapabilities"), seen.map { it.first })
    }
}
