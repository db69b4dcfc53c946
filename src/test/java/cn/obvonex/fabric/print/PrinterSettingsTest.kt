/*
 * Checks the label-printer screen reached from find goods: the paired device is listed, it
 * connects, a test label prints, it disconnects, and the label width and height can be saved. Test
 * prints are read back from the paired printer and checked by their SIZE line, TEST-001 text and
 * closing PRINT line.
 */
package cn.obvonex.fabric.print

import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.stubs.printer.BluetoothPrinterStandIn
import cn.obvonex.fabric.stubs.printer.LabelPrinterDevice
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J16 标签打印机: paired list, connect, test print, disconnect, label size. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterSettingsTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    private lateinit var printer: LabelPrinterDevice

    private var app: AppDriver? = null

    private fun launch() = AppDriver(compose).launch().also { app = it }

    @After
    fun closeApp() {
        app?.close()
    }

    @Before
    fun pointAtServer() {
        AppDriver.server
        AppDriver.signOut()
        AppDriver.signIn("13900139003", "pda654321")
        // Paired before launch so the printer screen lists this address and name.
        printer = BluetoothPrinterStandIn.pair("00:11:22:33:44:16", "LP-16")
    }

    private fun openPrinterScreen(): AppDriver {
        val app = launch().openFindGoods(compose)
        app.click("标签打印机")
        // Waits for the device address, which the paired list shows.
        return app.waitFor("00:11:22:33:44:16")
    }

    @Test
    fun connectsToAPairedPrinterTestPrintsAndDisconnects() {
        val app = openPrinterScreen()
        assertTrue(app.has("未连接打印机") && app.has("LP-16"))

        app.click("LP-16")
        app.waitFor("已连接 LP-16")
        assertTrue(app.has("已连接：LP-16"))

        printer.takeNew()
        app.click("测试打印")
        app.waitFor("测试标签已发送")
        val label = LabelPrinterDevice.printable(printer.takeNew())
        assertTrue(label, label.startsWith("SIZE 40 mm,30 mm\n") && label.contains("\"编号 TEST-001\"") && label.endsWith("PRINT 1,1\n"))

        app.click("断开连接")
        app.waitFor("已断开")
        assertTrue(app.has("未连接打印机"))
    }

    @Test
    fun theLabelSizeMustBeNumbersAndIsKeptInTheLabelRange() {
        val app = openPrinterScreen()
        app.click("LP-16")
        app.waitFor("已连接 LP-16")

        // "4O" ends in a letter O, not a zero, so the size is refused as not a number.
        app.type("宽(mm)", "4O")
        app.click("保存尺寸")
        app.waitFor("尺寸要填数字")

        // Width 150 is brought down to 100 and height 10 up to 15 before saving, and the fields
        // then show the adjusted values.
        app.type("宽(mm)", "150")
        app.type("高(mm)", "10")
        app.click("保存尺寸")
        app.waitFor("标签尺寸已设为 100×15mm")
        assertTrue(app.texts().toString(), app.has("[: 100]") && app.has("[: 15]"))

        printer.takeNew()
        app.click("测试打印")
        app.waitFor("测试标签已发送")
        // The next test label uses the saved size in its SIZE line.
        assertTrue(LabelPrinterDevice.printable(printer.takeNew()).startsWith("SIZE 100 mm,15 mm\n"))
    }
}
