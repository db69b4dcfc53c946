/*
 * Covers scan stocktake at two levels. One test works end to end through the UI: a scan before a
 * warehouse is chosen only prompts, and matched cards are counted and adjusted. The submitted
 * stocktake is then read back from AppDriver.server and its lines checked. The other tests build
 * StocktakeRepository or ScanStocktakeViewModel directly over fakeApi, whose answers are shaped by
 * page number or held on CompletableDeferred gates. They pin how inventory is paged and filtered,
 * how a failed page is handled, that a late load for a warehouse no longer chosen is ignored, and
 * how roll detail pages are searched.
 */
package cn.obvonex.fabric

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.Inventory
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.SimpleListWrapper
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.remote.ApiService
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.ui.screens.ScanStocktakeViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J13: scan stocktake, and the inventory loading it rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanStocktakeTest {
    /**
     * Rule used by AppDriver for the UI test; the repository tests leave it unused.
     */
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        // Each test starts signed out; only the UI test signs in.
        AppDriver.signOut()
    }

    /** The texts of one stocktake card: title, spec, "系统 n 匹", "−", counted, "+", [difference]. */
    private fun AppDriver.row(title: String): List<String> = texts().let { t -> t.drop(t.indexOf(title)).take(7) }

    /**
     * Card indexes used below, from row: 2 is the system count, 4 the counted number, 6 the
     * difference.
     */
    @Test
    fun scansCountAgainstTheWarehouseStockAndTheCountIsSubmitted() {
        AppDriver.signIn("13900139003", "pda654321")
        // Waits for the workbench card before scrolling to it.
        val app = AppDriver(compose).launch().waitFor("扫码盘点")
        // The workbench is a grid taller than the screen: scroll to the card as a user would.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("扫码盘点"))
        app.click("扫码盘点")
        app.waitFor("请选择仓库")

        // No warehouse yet, so the scan is not counted and the screen asks for one.
        app.scan("FB-2303-01")
        assertTrue(app.texts().contains("请先选择仓库")) // the prompt itself, not the hint that starts with it
        compose.mainClock.advanceTimeBy(5_000) // the snackbar times out on Compose's clock
        app.settle()

        app.click("请选择仓库")
        app.click("柯桥中转仓")
        app.waitFor("FB-2303 亚麻平纹")
        // Stocktakes already on the server, so the submit is seen as exactly one more.
        val before = AppDriver.server.stocktakes().size

        app.scan("FB-2303-01")            // matched locally by spec code
        app.scan("B24-0031")              // a roll number: found through the roll lookup (FB-2301-01)
        app.scan("NOT-A-ROLL-4711")
        // Waiting on the last scan's message means the two scans before it have also been handled.
        app.waitFor("未匹配 1: NOT-A-ROLL-4711")
        // Index 4 of a card is its counted number.
        assertEquals("1", app.row("FB-2301 天丝棉斜纹")[4])
        assertEquals("1", app.row("FB-2303 亚麻平纹")[4])

        // The last card is FB-2303's: down past zero stays at zero, then up one.
        app.click("−"); app.click("−")
        // The second minus found the count at zero and left it there.
        assertEquals("0", app.row("FB-2303 亚麻平纹")[4])
        app.click("+")
        val row = app.row("FB-2303 亚麻平纹")
        assertEquals("1", row[4])
        // The system count is parsed from its label, such as "系统 5 匹".
        val systemPcs = row[2].removePrefix("系统 ").removeSuffix(" 匹").toInt()
        // The difference is counted minus system; with a system count of 5 it reads "-4".
        assertEquals("${1 - systemPcs}", row[6])

        // The screen leaves as soon as the submit succeeds; its snackbar shows while it fades out,
        // so Compose's clock is stepped by hand to see it.
        compose.mainClock.autoAdvance = false
        // The clock is held from here, so the snackbar can't time out before the loop sees it.
        app.click("提交盘点")
        // The loop gives up after 10 seconds of wall time.
        val end = System.currentTimeMillis() + 10_000
        while (!app.texts().contains("盘点已提交")) {
            check(System.currentTimeMillis() < end) { "no 盘点已提交: ${app.texts()}" }
            // Each pass moves Compose's clock by one 16 ms frame, then lets the app run.
            compose.mainClock.advanceTimeBy(16); app.settle(50)
        }
        // Restores normal clock advance for the rest of the test.
        compose.mainClock.autoAdvance = true
        app.waitFor("实盘点数 · 一卷一扫") // back on the workbench
        val recorded = AppDriver.server.stocktakes()
        assertEquals(before + 1, recorded.size)
        val stocktake = recorded.last()
        // The warehouse id is compared as a Long.
        assertEquals(21L, stocktake["warehouseId"])
        @Suppress("UNCHECKED_CAST")
        val lines = (stocktake["itemList"] as List<Map<String, Any?>>).associateBy { it["specCode"] }
        val line = lines.getValue("FB-2303-01")
        // The submitted line carries the system count the card showed.
        assertEquals(systemPcs, line["systemPcs"])
        assertEquals(1, line["actualPcs"])
        assertEquals(1 - systemPcs, line["diffPcs"])
        // The roll scanned by number was counted under its spec code.
        assertEquals(1, lines.getValue("FB-2301-01")["actualPcs"])
    }

    /** An ApiService whose inventory/list answers from [pages] (by pageNo) and records each call. */
    private fun inventoryApi(calls: MutableList<Pair<Int, Int>>, pages: (Int) -> ApiResponse<ListResponse<Inventory>>): ApiService =
        fakeApi { name, args ->
            check(name == "listInventory") { "unexpected call $name" }
            // The third argument is the page number and the fourth the page size, as the recorded
            // pairs show.
            val page = args[2] as Int
            calls += page to args[3] as Int
            pages(page)
        }

    /**
     * Makes n rows with ids from start upward, code "P" plus the id and one piece each; stock(200,
     * 1000L) gives ids 1000 to 1199.
     */
    private fun stock(n: Int, start: Long = 1) =
        (0 until n).map { Inventory(productId = start + it, productCode = "P${start + it}", piecesStock = 1) }

    @Test
    fun inventoryIsReadPageByPageKeepingValidRowsWithStock() = runBlocking {
        val calls = mutableListOf<Pair<Int, Int>>()
        // Kept: one row with a name but no code, and one with a code and only yards in stock.
        val kept = listOf(
            Inventory(productId = 900, productName = "只有名称", piecesStock = 2),
            Inventory(productId = 901, productCode = "Y901", yardsStock = 3.5),
        )
        // Dropped: an id of 0, no code or name, and no stock.
        val dropped = listOf(
            Inventory(productId = 0, productCode = "NOID", piecesStock = 1),
            Inventory(productId = 902, piecesStock = 1),
            Inventory(productId = 903, productCode = "EMPTY"),
        )
        // Pages 1 and 2 are full at 200 rows; page 3 has only 5 rows, so reading stops there.
        val repo = StocktakeRepository(inventoryApi(calls) { page ->
            ApiResponse(200, data = ListResponse(if (page < 3) stock(200, page * 1000L) else kept + dropped))
        })
        val items = repo.loadInventory(21).getOrThrow()
        // Exactly three pages were read, each of size 200.
        assertEquals(listOf(1 to 200, 2 to 200, 3 to 200), calls)
        // 400 rows from the full pages plus the 2 kept ones; the 3 dropped rows are gone.
        assertEquals(402, items.size)
        assertEquals(listOf("只有名称", "Y901"), items.takeLast(2).map { it.name.ifBlank { it.code } })
        // Index 400 is the first kept row, right after the 400 generated ones.
        assertEquals(900L, items[400].sampleId)
        assertEquals(2, items[400].systemPcs)
        assertEquals(3.5, items[401].systemQty, 0.0)

        // Full pages without end stop at 20 pages.
        calls.clear()
        // Every page is full, so only the page limit ends the reading: 20 pages of 200 give 4000.
        val capped = StocktakeRepository(inventoryApi(calls) { ApiResponse(200, data = ListResponse(stock(200))) })
        assertEquals(4000, capped.loadInventory(21).getOrThrow().size)
        assertEquals(20, calls.size)
    }

    @Test
    fun aRefusedFirstPageFailsWhileALaterOneEndsThePaging() = runBlocking {
        val calls = mutableListOf<Pair<Int, Int>>()
        // A refused first page fails the load, with the server's message as the error.
        val first = StocktakeRepository(inventoryApi(calls) { ApiResponse(500, msg = "库存服务不可用") })
        assertEquals("库存服务不可用", first.loadInventory(21).exceptionOrNull()?.message)

        // Page 1 is full, so page 2 is asked for; its refusal ends the reading and keeps what was
        // read.
        val later = StocktakeRepository(inventoryApi(calls) { page ->
            if (page == 1) ApiResponse(200, data = ListResponse(stock(200))) else ApiResponse(500)
        })
        val items = later.loadInventory(21)
        assertTrue(items.isSuccess)
        // Only page 1's 200 rows are returned.
        assertEquals(200, items.getOrThrow().size)
    }

    @Test
    fun aLateLoadOfTheFirstWarehouseLeavesTheNewlyChosenOnesRows() {
        val warehouses = listOf(Warehouse(1, "一仓"), Warehouse(2, "二仓"))
        // One gate per warehouse holds that warehouse's inventory answer until the test opens it.
        val gates = mapOf(1L to CompletableDeferred<Unit>(), 2L to CompletableDeferred())
        val api = fakeApi { name, args ->
            when (name) {
                "listWarehouses" -> ApiResponse(200, data = SimpleListWrapper(warehouses))
                "listInventory" -> {
                    // The first argument is the warehouse id; it also picks the row id, so
                    // warehouse 2's row is 200.
                    val id = args[0] as Long
                    gates.getValue(id).await()
                    ApiResponse(200, data = ListResponse(stock(1, id * 100)))
                }
                else -> error(name)
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The view model is built directly, without the UI.
        val model = ScanStocktakeViewModel(StocktakeRepository(api), PdaScanManager(context), ScanFeedback(context))
        model.selectWarehouse(warehouses[0])
        // Both loads are now waiting on their gates; warehouse 2 is the current choice.
        model.selectWarehouse(warehouses[1])
        gates.getValue(2).complete(Unit); idleMain()
        // Warehouse 1's answer lands last and must not replace warehouse 2's rows.
        gates.getValue(1).complete(Unit); idleMain()
        assertEquals(listOf(200L), model.rows.value.map { it.item.sampleId })
        // The stale answer also leaves loading off.
        assertFalse(model.loading.value)
    }

    @Test
    fun aFullDetailPageWithDeliveredRollsIsNotTakenForTheLast() = runBlocking {
        val target = StockYard(id = 9001, productId = 7, rollNumber = "B24-9001")
        val repo = StocktakeRepository(fakeApi { name, args ->
            check(name == "listInventoryDetail") { "unexpected call $name" }
            // Page 1 holds 500 rows, one delivered, and none with the scanned code; every other
            // page holds only the target. Each finder has to ask for a later page to return it.
            val rows = if (args[4] == 1) List(500) { StockYard(id = it + 1L, productId = 7, rollNumber = "X$it", delivered = it == 0) } else listOf(target)
            ApiResponse(200, data = ListResponse(rows))
        })
        assertEquals(target, repo.findYardByScanCode(21, "B24-9001").getOrNull())
        assertEquals(target, repo.findSpecificYardByScanCode(21, "B24-9001").getOrNull())
        assertEquals(target, repo.findProductYardByScanCode(7, 0, 21, "B24-9001").getOrNull())
    }
}
