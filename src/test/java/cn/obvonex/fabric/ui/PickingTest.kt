package cn.obvonex.fabric.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.DetailYard
import cn.obvonex.fabric.data.model.InfoWrapper
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.SalesOrder
import cn.obvonex.fabric.data.model.SalesProduct
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.fakeApi
import cn.obvonex.fabric.idleMain
import cn.obvonex.fabric.ui.screens.PickDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * J10 pick order list and J11 pick detail, as a user runs them. They use the seeded company 1008
 * (user 陈晓, warehouse 81) that only these tests touch: XS20240614801 is posted by the J11 test,
 * XS20240615801 saved by the edit test, XS20240616801 never submitted.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickingTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun start() {
        AppDriver.server
        AppDriver.signOut()
        AppDriver.signIn("13800138008", "pda888888")
    }

    private fun openPicking(): AppDriver {
        val app = AppDriver(compose).launch()
        app.waitFor("扫码配货")
        app.click("扫码配货")
        return app
    }

    /** The status chip shown on the list card right after the order number. */
    private fun AppDriver.statusOf(sn: String): String? = texts().let { t -> t.getOrNull(t.indexOf(sn) + 1) }

    /** Waits until some text on screen is exactly [text] (the detail's header only contains the order number). */
    private fun AppDriver.waitExact(text: String, seconds: Int = 10) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (text !in texts()) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed alone; screen: ${texts()}" }
            settle(200)
        }
    }

    private fun AppDriver.waitGone(text: String, seconds: Int = 10) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never went; screen: ${texts()}" }
            settle(200)
        }
    }

    @Test
    fun j10_listShowsOrdersWithTotalsFromTheirDetailsAndOpensOne() {
        val app = openPicking()
        app.waitExact("XS20240616801")
        // The list rows carry no totals: 1 + 1 匹, 48 (submitted) + 41 (ordered) 米 come from the order's lines.
        assertTrue(app.texts().toString(), app.has("2 匹  /  89 米"))
        assertTrue(app.has("慈溪华彩家纺"))
        assertTrue(app.has("2024-06-16  ·  甬锦成品仓"))
        app.click("XS20240616801")
        app.waitFor("FB-2303 本白")
        assertTrue(app.texts().toString(), app.has("待配 48 米 / 1 匹"))
        assertTrue(app.has("FB-2301 米白"))
        assertTrue(app.has("待配 41 米 / 1 匹"))
        app.click("返回")
        app.waitExact("慈溪华彩家纺")
    }

    @Test
    fun j11_scanAllocatedAndStockRollsSaveThenPost() {
        val stockBefore = AppDriver.server.stockCount(81)
        val app = openPicking()
        app.waitExact("XS20240614801")
        app.click("XS20240614801")
        app.waitFor("待取 N24-0801")
        assertTrue(app.texts().toString(), app.has("待配 82.5 米 / 2 匹    已配 0 米 / 0 匹"))
        assertTrue(app.has("📍N-01-01"))

        app.scan("N24-0801")
        app.waitFor("已配 40 米 / 1 匹")
        assertFalse(app.has("待取 N24-0801"))
        app.scan("N24-0803") // same product, in stock, not allocated to this order
        app.waitFor("已配 78 米 / 2 匹")

        app.click("拆单")
        app.waitExact("XS20240614801")
        val end = System.currentTimeMillis() + 10_000
        while (app.statusOf("XS20240614801") != "配货中" && System.currentTimeMillis() < end) app.settle(200)
        assertEquals(app.texts().toString(), "配货中", app.statusOf("XS20240614801"))
        assertEquals("saving ships nothing", stockBefore, AppDriver.server.stockCount(81))

        app.click("XS20240614801")
        app.waitFor("待取 N24-0803") // the saved roll is now part of the order
        app.scan("N24-0801")
        app.waitFor("已配 40 米 / 1 匹")
        app.scan("N24-0803")
        app.waitFor("已配 78 米 / 2 匹")
        app.click("过账")
        app.waitExact("XS20240616801")
        app.waitGone("XS20240614801")
        assertEquals(stockBefore - 2, AppDriver.server.stockCount(81))
    }

    @Test
    fun scansAreMatchedToTheirLineOrReported() {
        val app = openPicking()
        app.waitExact("XS20240616801")
        app.click("XS20240616801")
        app.waitFor("待取 N24-0808")
        app.click("过账")
        app.waitFor("还没扫到任何卷")

        // allocated to the second line: picked there, and that line becomes the current one
        app.scan("N24-0808")
        app.waitFor("已配 41 米 / 1 匹")
        // the continuous camera scanner reports the pick count too
        compose.onNode(hasText("减扫描", substring = true)).performClick()
        app.waitFor("连续扫码配货")
        assertTrue(app.texts().toString(), app.has("已配 1 匹"))
        app.click("返回")
        app.waitFor("待取 N24-0806")
        app.scan("ZZ-0404")
        app.waitFor("未找到该卷库存，未加入配货")
        app.scan("N24-0808")
        app.waitFor("该卷已配: N24-0808")
        app.scan("N24-0804") // in stock, but another product than the current line's
        app.waitFor("未找到该卷库存，未加入配货")
        assertTrue(app.has("待配 48 米 / 1 匹    已配 0 米 / 0 匹"))

        app.click("过账")
        app.waitFor("还有商品未配货: FB-2303 本白")

        // a roll outside the allocation goes to the line the user picked
        app.click("FB-2303 本白")
        app.scan("N24-0807")
        app.waitFor("待配 48 米 / 1 匹    已配 45 米 / 1 匹")
        assertTrue(app.has("待取 N24-0806"))
    }

    @Test
    fun changedMetresAndRemovedRollsAreWhatIsSaved() {
        val app = openPicking()
        app.waitExact("XS20240615801")
        app.click("XS20240615801")
        app.waitFor("待取 N24-0805")
        app.scan("N24-0804")
        app.waitFor("已配 30 米 / 1 匹")
        app.scan("N24-0805")
        app.waitFor("已配 65.5 米 / 2 匹")

        app.type("35.5", "34")
        app.waitFor("已配 64 米 / 2 匹")
        compose.onAllNodes(hasText("✕"), useUnmergedTree = true)[0].performClick() // N24-0804
        app.waitFor("已配 34 米 / 1 匹")
        assertTrue(app.has("待取 N24-0804"))

        app.click("拆单")
        app.waitExact("XS20240615801")
        app.click("XS20240615801")
        app.waitFor("待取 N24-0805")
        // the order now carries N24-0805 with the saved 34 米; N24-0804 keeps its own length
        assertTrue(app.texts().toString(), app.has("34 米"))
        assertTrue("saved progress is not the target", app.has("待配 65.5 米 / 2 匹    已配 0 米 / 0 匹"))
        assertTrue(app.has("30 米"))
        assertFalse(app.has("35.5 米"))
    }

    @Test
    fun failedLookupsShowTheirOwnErrors() {
        val order = SalesOrder(id = 1, products = listOf(SalesProduct(id = 11, sampleId = 100, warehouseId = 1), SalesProduct(id = 12, sampleId = 200, warehouseId = 1)))
        val api = fakeApi { name, args ->
            when (name) {
                "getSalesOrderInfo" -> ApiResponse(200, data = InfoWrapper(order))
                "listDetailYard" -> if (args[0] == 11L) ApiResponse(200, data = ListResponse<DetailYard>()) else ApiResponse<Any>(500, "配货明细不可用")
                "listInventoryDetail" -> ApiResponse<Any>(500, "库存服务不可用")
                else -> error(name)
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val model = PickDetailViewModel(StocktakeRepository(api), PdaScanManager(context), SavedStateHandle(mapOf("id" to "1")))
        idleMain()
        assertEquals("配货明细不可用", model.message.value)

        model.onScan("B24-0099"); idleMain()
        assertEquals("库存服务不可用", model.message.value)
    }
}
