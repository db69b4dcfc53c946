package cn.obvonex.fabric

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
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun scannedRollsMoveToTheChosenWarehouse() {
        AppDriver.signIn("13800138002", "pda123456")
        val app = openTransfer(AppDriver(compose).launch())
        app.click("调出仓库")
        app.click("二号备货仓")
        app.waitFor("库存 ")

        // The same warehouse on both sides is refused.
        app.click("调入仓库")
        app.click("二号备货仓")
        app.waitFor("调出和调入仓库不能相同")
        assertTrue(app.has("请选择仓库"))
        app.click("调入仓库")
        app.click("一号成品仓")
        assertTrue(app.texts().toString(), !app.has("请选择仓库"))

        app.scan("B24-0027")
        app.waitFor("已加入: 卷 B24-0027")
        app.scan("B24-0028")
        app.waitFor("已加入: 卷 B24-0028")
        assertEquals("已扫 2 匹\n87.7 米", app.texts().last { it.startsWith("已扫 ") })
        app.click("确认调拨")
        app.waitFor("仓库间调拨") // back on the workbench

        // Both rolls are now in stock at 一号成品仓 (chosen by itself as the default) and no longer at 二号备货仓.
        openTransfer(app).waitFor("库存 ")
        app.scan("B24-0028")
        app.waitFor("已加入: 卷 B24-0028")
        app.scan("B24-0027")
        app.waitFor("已加入: 卷 B24-0027")
        app.click("调出仓库")
        app.click("二号备货仓")
        app.waitFor("库存 ")
        app.scan("B24-0027")
        app.waitFor("未匹配扫码 1 条: B24-0027")
    }

    private fun openTransfer(app: AppDriver): AppDriver {
        app.click("调拨")
        app.waitFor("调出仓库")
        return app
    }
}
