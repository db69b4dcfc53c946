/*
 * Covers scan transfer between warehouses. The UI test picks 二号备货仓 as the source and shows that
 * choosing it again as the target is refused. It then picks 一号成品仓, scans two rolls, confirms, and
 * reopens the screen to check both rolls now count as stock of the new warehouse and no longer of
 * the old one. The view-model test runs ScanOpsViewModel over fakeApi, holding the inventory
 * answer on a CompletableDeferred. It checks that a roll scanned before the stock arrives still
 * ends up selected on its product's row.
 */
package cn.obvonex.fabric

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.core.scan.ScanFeedback
import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.Inventory
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.SimpleListWrapper
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.Warehouse
import cn.obvonex.fabric.data.repository.StocktakeRepository
import cn.obvonex.fabric.ui.screens.ScanOpsViewModel
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J9: scan rolls over from one warehouse to another (扫码调拨). Uses the 卡其 rolls B24-0027/0028 of 二号备货仓. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTransferTest {
    /**
     * Rule used by AppDriver for the UI test; the view-model test leaves it unused.
     */
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        // Each test starts signed out; only the UI test signs in.
        AppDriver.signOut()
    }

    @Test
    fun scannedRollsMoveToTheChosenWarehouse() {
        AppDriver.signIn("13800138002", "pda123456")
        val app = openTransfer(AppDriver(compose).launch())
        app.click("调出仓库")
        app.click("二号备货仓")
        // The source warehouse's stock has loaded.
        app.waitFor("库存 ")

        // The same warehouse on both sides is refused.
        app.click("调入仓库")
        // Picking the source warehouse as the target is refused with a message.
        app.click("二号备货仓")
        app.waitFor("调出和调入仓库不能相同")
        // After the refusal the target is still unchosen.
        assertTrue(app.has("请选择仓库"))
        app.click("调入仓库")
        app.click("一号成品仓")
        // The screen texts are the failure message.
        assertTrue(app.texts().toString(), !app.has("请选择仓库"))

        app.scan("B24-0027")
        app.waitFor("已加入: 卷 B24-0027")
        app.scan("B24-0028")
        app.waitFor("已加入: 卷 B24-0028")
        // The last "已扫" line on screen is the scanned row's total.
        assertEquals("已扫 2 匹\n87.7 米", app.texts().last { it.startsWith("已扫 ") })
        app.click("确认调拨")
        // Confirming returns to the workbench.
        app.waitFor("仓库间调拨") // back on the workbench

        // Both rolls are now in stock at 一号成品仓 (chosen by itself as the default) and no longer at 二号备货仓.
        openTransfer(app).waitFor("库存 ")
        // Found again, now as stock of the default source warehouse.
        app.scan("B24-0028")
        app.waitFor("已加入: 卷 B24-0028")
        app.scan("B24-0027")
        app.waitFor("已加入: 卷 B24-0027")
        app.click("调出仓库")
        app.click("二号备货仓")
        app.waitFor("库存 ")
        app.scan("B24-0027")
        // The old warehouse no longer has the roll.
        app.waitFor("未匹配扫码 1 条: B24-0027")
    }

    /**
     * Opens the transfer screen from the workbench and waits until its source picker shows.
     */
    private fun openTransfer(app: AppDriver): AppDriver {
        app.click("调拨")
        app.waitFor("调出仓库")
        return app
    }

    @Test
    fun aRollScannedWhileTheStockLoadsStaysScanned() {
        val from = Warehouse(1, "一仓")
        // Holds the inventory answer until the scan has been handled.
        val loaded = CompletableDeferred<Unit>()
        val roll = StockYard(id = 7, productId = 100, productCode = "P100", rollNumber = "B24-0007", warehouseId = 1, yards = 30.0)
        val api = fakeApi { name, _ ->
            when (name) {
                "listWarehouses" -> ApiResponse(200, data = SimpleListWrapper(listOf(from, Warehouse(2, "二仓"))))
                "listInventory" -> {
                    loaded.await()
                    ApiResponse(200, data = ListResponse(listOf(Inventory(productId = 100, productCode = "P100", piecesStock = 3))))
                }
                "listInventoryDetail" -> ApiResponse(200, data = ListResponse(listOf(roll)))
                else -> error(name)
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        val model = ScanOpsViewModel(StocktakeRepository(api), PdaScanManager(context), ScanFeedback(context))
        model.selectFrom(from)
        // Scanned while the stock load is still waiting; the roll itself comes from the detail
        // call.
        model.onScan("B24-0007"); idleMain()
        // The stock arrives after the scan.
        loaded.complete(Unit); idleMain()
        assertEquals(listOf(100L), model.rows.value.map { it.item.sampleId })
        // The scanned roll is still selected on product 100's row after the stock loads.
        assertEquals(listOf(roll), model.rows.value.single().selectedYards)
    }
}
