/*
 * Drives the in/out document list against the seeded company. The first test checks the outbound
 * tab's rows and that the inbound document stays off it, and switches tabs both ways. It then
 * posts an outbound document straight to the server with the signed-in user's headers. After
 * returning to the list, it expects that document's server-assigned number and totals next to the
 * old one. The second test points the app at a closed port and expects an error with a retry
 * action instead of an empty list.
 */
package cn.obvonex.fabric.ui

import cn.obvonex.fabric.AppDriver
import com.google.gson.JsonParser
import java.net.ServerSocket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J12 in/out document lists, on the seeded company 1008 (user 陈晓, warehouse 81). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InOutListTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun start() {
        // Evaluated only for its side effects before signOut, so every test starts signed out.
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun j12_listsOutboundAndInboundDocsAndShowsANewOutboundOne() {
        // The returned session supplies the headers for the direct server call further down.
        val user = AppDriver.signIn("13800138008", "pda888888")
        val app = AppDriver(compose).launch()
        app.waitFor("出入库")
        app.click("出入库")
        app.waitFor("CK20240612801")
        assertTrue(app.texts().toString(), app.has("宁波衣尚服饰"))
        assertTrue(app.has("2024-06-12  ·  甬锦成品仓"))
        assertTrue(app.has("1 匹  /  27 米"))
        // The inbound document must not appear while the outbound tab is selected.
        assertFalse(app.has("RK20240610801"))

        app.click("入库单")
        app.waitFor("RK20240610801")
        assertTrue(app.texts().toString(), app.has("慈溪织造厂"))
        assertTrue(app.has("12 匹  /  442.5 米"))
        app.click("出库单")
        app.waitFor("CK20240612801")

        app.click("扫码出库")
        app.waitFor("扫码出库")
        // The scan screen shows no list, so the document number is absent there.
        assertFalse(app.has("CK20240612801"))
        // an outbound document as 扫码出库 posts it: roll N24-0810 (29.5 米) leaves warehouse 81
        val line = """{"sampleId":103,"specId":1031,"pieces":1,"count":29.5,"warehouseId":81,"detailYardList":[{"id":5810,"yards":29.5}]}"""
        val body = """{"warehouseId":81,"warehouseName":"甬锦成品仓","date":"2024-06-20","deliveryDate":"2024-06-20","remark":"PDA 扫码出库","productList":[$line],"itemList":[$line]}"""
        // The post bypasses the UI, so the list must pick the document up when it is shown again.
        val request = Request.Builder().url(AppDriver.server.baseUrl() + "api/out_order/add")
            .header("token", user.token).header("id", user.id.toString()).header("cid", user.defaultCompany.toString())
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // Success is read from the JSON code field, not the HTTP status. The whole answer is the
        // failure message.
        assertEquals(answer.toString(), 200, answer["code"].asInt)
        // The number is assigned by the server, so the test waits for whatever value comes back.
        val sn = answer["data"].asJsonObject["sn"].asString

        app.click("返回")
        app.waitFor(sn)
        assertTrue(app.texts().toString(), app.has("2024-06-20  ·  甬锦成品仓"))
        // One piece and 29.5 metres, the totals of the single line posted above.
        assertTrue(app.has("1 匹  /  29.5 米"))
        assertTrue(app.has("CK20240612801"))
    }

    @Test
    fun anUnreachableServerShowsItsErrorWithRetry() {
        AppDriver.signIn("13800138008", "pda888888")
        // Binding port 0 picks a free port, and use closes the socket again, so the port is free
        // with no listener.
        val deadPort = ServerSocket(0).use { it.localPort }
        // The old value is kept so the finally block can put it back for the other tests.
        val serverUrl = System.getProperty("warehouse.baseUrl")
        // Set before launch, so the app started below is given the unreachable address.
        System.setProperty("warehouse.baseUrl", "http://127.0.0.1:$deadPort/api/")
        try {
            val app = AppDriver(compose).launch()
            app.waitFor("出入库")
            app.click("出入库")
            app.waitFor("重试")
            // Either the dead address or a "Failed" text must be visible as the error.
            assertTrue(app.texts().toString(), app.texts().any { it.contains("127.0.0.1") || it.contains("Failed") })
            // The failure must not be shown as an empty document list.
            assertFalse(app.has("暂无单据"))
        } finally {
            System.setProperty("warehouse.baseUrl", serverUrl)
        }
    }
}
