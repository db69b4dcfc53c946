package cn.obvonex.fabric

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J8: scan rolls out of a warehouse (扫码出库). Uses the 藏青 rolls B24-0006..0009 of 一号成品仓. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanOutboundTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun scannedRollsLeaveStockOnConfirm() {
        AppDriver.signIn("13800138002", "pda123456")
        val app = AppDriver(compose).launch()
        app.click("扫码出库")
        // The company's default warehouse is chosen by itself; nothing scanned, nothing to confirm.
        app.waitFor("FB-2301-02 藏青")
        assertTrue(app.has("一号成品仓"))
        compose.onNode(hasText("确认出库") and hasClickAction()).assertIsNotEnabled()

        app.scan("B24-0008")
        app.waitFor("已加入: 卷 B24-0008")
        app.scan("5009")
        app.waitFor("已加入: 卷 B24-0009")
        app.scan("https://roll.example/r/y8Mbss8AA4LZ")
        app.waitFor("已加入: 卷 B24-0007")
        assertEquals("已扫 3 匹\n140.9 米", scannedIn(app, "FB-2301-02 藏青"))
        assertEquals("已扫 0 匹\n0 米", scannedIn(app, "FB-2301-01 米白"))

        app.scan("NOPE-H7")
        app.waitFor("未匹配扫码 1 条: NOPE-H7")
        app.scan("b24-0008")
        app.waitFor("该卷已扫: B24-0008")
        assertEquals("已扫 3 匹\n140.9 米", scannedIn(app, "FB-2301-02 藏青"))

        // The last roll listed (B24-0007) lies below the fold: its remove button is pressed in place.
        compose.onAllNodes(hasContentDescription("移除")).onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        assertEquals("已扫 2 匹\n104.5 米", scannedIn(app, "FB-2301-02 藏青"))
        app.click("确认出库")
        app.waitFor("扫码挑货出库") // back on the workbench

        // The two confirmed rolls are no longer in stock; the removed one still is.
        app.click("扫码出库")
        app.waitFor("FB-2301-02 藏青")
        app.scan("B24-0008")
        app.waitFor("未匹配到在库卷")
        app.scan("B24-0009")
        app.waitFor("未匹配扫码 2 条: B24-0009, B24-0008")
        app.scan("B24-0007")
        app.waitFor("已加入: 卷 B24-0007")
    }

    /** The "已扫 n 匹" line of the row whose spec line is [specLine]. */
    private fun scannedIn(app: AppDriver, specLine: String): String {
        val texts = app.texts()
        val at = texts.indexOf(specLine)
        check(at >= 0) { "no row $specLine: $texts" }
        return texts.drop(at).first { it.startsWith("已扫 ") }
    }
}
