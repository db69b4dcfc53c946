/*
 * Drives the find-goods screen through AppDriver against the shared test server, with a fresh
 * sign-in before each test, and checks the default warehouse's list, search filtering, opening a
 * product's rolls and scan handling. The last test does not use the UI: it builds
 * FindGoodsViewModel directly on a fakeApi whose listInventoryDetail calls wait on one
 * CompletableDeferred gate per product. The test completes the gates in an order of its choosing
 * and then checks which product's rolls end up in yards.
 */
package cn.obvonex.fabric.print

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.core.print.LabelPrinter
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.Inventory
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.SimpleListWrapper
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.fakeApi
import cn.obvonex.fabric.idleMain
import cn.obvonex.fabric.ui.screens.FindGoodsViewModel
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J14 扫码找货: the default warehouse's products, the search box, a product's rolls, scans. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FindGoodsTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    /**
     * Kept so closeApp can close the app even when a test fails partway; it stays null if launch
     * never ran.
     */
    private var app: AppDriver? = null

    private fun launch() = AppDriver(compose).launch().also { app = it }

    @After
    fun closeApp() {
        app?.close()
    }

    @Before
    fun pointAtServer() {
        AppDriver.server
        // Signing out first means each test starts from a new login with the same account.
        AppDriver.signOut()
        AppDriver.signIn("13900139003", "pda654321")
    }

    @Test
    fun listsTheDefaultWarehouseFiltersAndOpensAProductsRolls() {
        val app = launch().openFindGoods(compose)
        // The screen's texts go into the failure message so a failing run shows what was listed.
        assertTrue(app.texts().toString(), app.has("柯桥中转仓") && app.has("FB-2301 天丝棉斜纹") && app.has("FB-2303 亚麻平纹"))

        app.type("搜索", "亚麻")
        assertTrue(app.has("FB-2303 亚麻平纹"))
        assertFalse(app.has("FB-2301 天丝棉斜纹"))

        // Clearing the search box brings the full list back so the other product can be tapped.
        app.type("亚麻", "")
        app.click("FB-2301 天丝棉斜纹")
        app.waitFor("在库细码")
        val texts = app.texts()
        // A roll row is three texts in order: the number starting B24-, the location after the
        // pin, then metres such as "12.5 米"; roll > 0 also requires text before it.
        val roll = texts.indexOfFirst { it.startsWith("B24-") }
        assertTrue(texts.toString(), roll > 0 && texts[roll + 1].startsWith("📍 K-") && texts[roll + 2].matches(Regex("[0-9.]+ 米")))
    }

    @Test
    fun aScanOpensItsProductOrGoesToTheStockLookup() {
        val app = launch().openFindGoods(compose)

        // A product's code, in any case, matches the listed product itself.
        app.scan("fb-2303")
        app.waitFor("在库细码")
        assertTrue(app.texts().toString(), app.has("FB-2303 亚麻平纹") && !app.has("FB-2301"))

        // A roll number matches no listed product: the warehouse's rolls are looked up.
        app.back()
        app.scan("B24-0031")
        app.waitFor("在库细码")
        assertTrue(app.texts().toString(), app.has("FB-2301 天丝棉斜纹") && app.has("B24-0031"))

        // Nothing in stock: the list stays, filtered to the scan.
        app.back()
        app.scan("ZZ-404")
        app.waitFor("没找到 \"ZZ-404\"")
        assertTrue(app.has("最近扫码: ZZ-404"))
    }

    @Test
    fun onlyTheNewestProductsRollsLand() {
        val products = listOf(100L, 200L, 300L)
        val gates = products.associateWith { CompletableDeferred<Unit>() }
        // Only these three calls are answered; any other name fails the test through error.
        val api = fakeApi { name, args ->
            when (name) {
                "listWarehouses" -> ApiResponse(200, data = SimpleListWrapper(listOf(Warehouse(1, "一仓", isDefault = true))))
                "listInventory" -> ApiResponse(200, data = ListResponse(products.map { Inventory(productId = it, productCode = "P$it", piecesStock = 1) }))
                "listInventoryDetail" -> {
                    // The product id arrives as the second argument of listInventoryDetail.
                    val product = args[1] as Long
                    // Suspends until the test completes this product's gate, so the test decides
                    // when each reply finishes.
                    gates.getValue(product).await()
                    // The yard's id is set to the product id, so the assertions can tell whose
                    // reply landed.
                    ApiResponse(200, data = ListResponse(listOf(StockYard(id = product, productId = product))))
                }
                else -> error(name)
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val model = FindGoodsViewModel(StocktakeRepository(api), PdaScanManager(context), ScanFeedback(context), LabelPrinter(context))
        // Runs the pending main-thread work so the initial warehouse and inventory loads finish
        // before filtered is read.
        idleMain()
        // The three products listed, in the order of products.
        val (first, second, third) = model.filtered.value
        model.selectProduct(first)
        model.selectProduct(second)
        // Product 200 answers first and then 100's reply arrives late; yards must still hold only
        // 200, so the older request's answer is dropped.
        gates.getValue(200).complete(Unit); idleMain()
        gates.getValue(100).complete(Unit); idleMain()
        assertEquals(listOf(200L), model.yards.value.map { it.id })

        // Back to the list while the rolls load: they stay away.
        model.selectProduct(third)
        // Leaving for the list before 300's rolls arrive means that late reply must not fill yards
        // either.
        model.backToList()
        gates.getValue(300).complete(Unit); idleMain()
        assertEquals(emptyList<StockYard>(), model.yards.value)
    }
}
