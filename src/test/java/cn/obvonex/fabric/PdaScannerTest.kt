/*
 * Checks the hardware scanner path: codes arrive as broadcasts and reach the screen that is open,
 * here the scan outbound screen. The first test sets the vendor ScanManager to output mode 1 and
 * checks that launching the app sets it to 0. It then scans a known roll and an unknown code, and
 * checks what is spoken and that no tone plays. The second test sends broadcasts under several
 * action names and extra keys, including a byte array and a blank code. The third test shows that
 * a scan sent while the activity is paused is dropped.
 */
package cn.obvonex.fabric

import android.content.Intent
import android.device.ScanManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

/** J17: the PDA's hardware scanner. Scans only; nothing is submitted, so the stand-in's stock is untouched. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdaScannerTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        AppDriver.signOut()
        // Every test here runs as the same signed-in user.
        AppDriver.signIn("13800138001", "pda123456")
    }

    /**
     * The texts the app's most recent TextToSpeech instance has spoken, in order.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun aVendorScanReachesTheOpenScreenAndIsSpoken() {
        // Set to 1 before launch, so the assertion below shows that launch itself switches the
        // mode.
        ScanManager().switchOutputMode(1)
        val app = AppDriver(compose).launch()
        assertEquals("the vendor service is switched to broadcast output", 0, ScanManager().outputMode)
        app.click("扫码出库")
        // The stock line appears once the outbound screen has loaded its warehouse.
        app.waitFor("库存 ")

        app.scan("B24-0006")
        app.waitFor("已加入: 卷 B24-0006 · 36.6米")
        app.scan("NOPE-J17")
        app.waitFor("未匹配扫码 1 条: NOPE-J17")
        // One spoken line per scan: the roll's summary for the match, then the no-match prompt.
        assertEquals(listOf("卷 B24-0006 · 36.6米", "未匹配, 请检查"), spoken())
        // The vendor scanner beeps itself, so the app does not.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test
    fun otherVendorActionsAndFieldsAreRead() {
        val app = AppDriver(compose).launch()
        app.click("扫码出库")
        app.waitFor("库存 ")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each broadcast is followed by settle, so it is handled before the next is sent.
        fun send(intent: Intent) { context.sendBroadcast(intent); app.settle() }

        // The padded value is trimmed, since it shows as X-NL below.
        send(Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", " X-NL "))
        // The byte-array extra is read as text.
        send(Intent("com.honeywell.decode.intent.action.SCANNER_RESULT").putExtra("data", "X-HW".toByteArray()))
        // A field no vendor list names is still found among the extras.
        send(Intent("com.scanner.broadcast").putExtra("scan_code", "X-ANY"))
        // A whitespace-only code adds nothing, which keeps the count below at 3.
        send(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "   "))
        // Newest first: the codes come in as X-NL, X-HW, X-ANY and are listed in reverse.
        app.waitFor("未匹配扫码 3 条: X-ANY, X-HW, X-NL")
    }

    @Test
    fun scansAreReadOnlyWhileTheAppIsInFront() {
        // Launched through ActivityScenario so the test can move its lifecycle by hand.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val app = AppDriver(compose)
        app.settle()
        app.click("扫码出库")
        app.waitFor("库存 ")

        // Moving down from RESUMED to STARTED pauses the activity.
        scenario.moveToState(Lifecycle.State.STARTED)
        app.scan("NOPE-PAUSED")
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.scan("NOPE-RESUMED")
        app.waitFor("未匹配扫码 1 条: NOPE-RESUMED")
        // The scan sent while paused never reached the list.
        assertFalse(app.has("NOPE-PAUSED"))
    }
}
