/*
 * Prints a roll's label from the find-goods screen on a Bluetooth printer paired during setup, and
 * compares what the printer received with the expected TSPL text. The expected label is built from
 * the first roll row read off the screen, so it follows whichever roll the server lists first.
 * printer.takeNew is called right before each print to discard earlier bytes, such as those sent
 * while connecting, so the next takeNew holds only the label.
 */
package cn.obvonex.fabric.print

import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.stubs.printer.BluetoothPrinterStandIn
import cn.obvonex.fabric.stubs.printer.LabelPrinterDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J15: a roll's print button prints its label (TSPL) on the saved Bluetooth printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintRollLabelTest {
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
        // Pairing before launch is what makes LP-15 appear in the printer list.
        printer = BluetoothPrinterStandIn.pair("00:11:22:33:44:15", "LP-15")
    }

    /**
     * Opens the printer screen from find goods, taps the paired device and waits for the connected
     * message; callers go back to the list themselves.
     */
    private fun AppDriver.connectPrinter(): AppDriver {
        click("标签打印机")
        waitFor("LP-15")
        click("LP-15")
        return waitFor("已连接 LP-15")
    }

    @Test
    fun theRollsPrintButtonPrintsItsLabel() {
        val app = launch().openFindGoods(compose).connectPrinter()
        app.back()
        app.click("FB-2301 天丝棉斜纹")
        app.waitFor("在库细码")
        val texts = app.texts()
        val at = texts.indexOfFirst { it.startsWith("B24-") }
        // The row's first text splits on " · " into roll number, an unused middle part and dye
        // lot.
        val (roll, _, dyeLot) = texts[at].split(" · ")
        val location = texts[at + 1].removePrefix("📍 ")
        // The metre text minus its unit must match the 米数 line exactly.
        val metres = texts[at + 2].removeSuffix(" 米")
        printer.takeNew()

        app.printFirstRoll(compose)
        app.waitFor("标签已发送到打印机")
        // The default 40×30 mm label: text lines at y 12, 42 and 72, the location at double size,
        // then metres and a Code 128 barcode of the roll number.
        assertEquals(
            "SIZE 40 mm,30 mm\nGAP 2 mm,0 mm\nDENSITY 8\nCLS\n" +
                "TEXT 12,12,\"TSS24.BF2\",0,1,1,\"编号 FB-2301\"\n" +
                "TEXT 12,42,\"TSS24.BF2\",0,1,1,\"品名 天丝棉斜纹\"\n" +
                "TEXT 12,72,\"TSS24.BF2\",0,1,1,\"卷号 $roll  缸号 $dyeLot\"\n" +
                "TEXT 12,102,\"TSS24.BF2\",0,2,2,\"库位 $location\"\n" +
                "TEXT 12,152,\"TSS24.BF2\",0,1,1,\"米数 $metres\"\n" +
                "BARCODE 12,180,\"128\",50,1,0,2,4,\"$roll\"\n" +
                "PRINT 1,1\n",
            LabelPrinterDevice.printable(printer.takeNew()),
        )
    }

    @Test
    fun withoutAPrinterItSaysSoAndAfterADisconnectItReconnectsToTheSavedOne() {
        val app = launch().openFindGoods(compose)
        app.click("FB-2303 亚麻平纹")
        app.waitFor("在库细码")
        // Before any connection the print is refused with a message and the printer receives
        // nothing.
        app.printFirstRoll(compose)
        app.waitFor("打印机未连接")
        assertEquals(0, printer.received().size)

        // After connecting and then disconnecting, a print still reaches the printer, so the app
        // connects again to the saved device on its own.
        app.connectPrinter()
        app.click("断开连接")
        app.waitFor("已断开")
        app.back()
        printer.takeNew()
        app.printFirstRoll(compose)
        app.waitFor("标签已发送到打印机")
        assertTrue(LabelPrinterDevice.printable(printer.takeNew()).endsWith("PRINT 1,1\n"))
    }
}
