package cn.obvonex.fabric.ui

import android.content.Context
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.AppDriver
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J6 the home workbench and its pick badge, J7 the new pick-task reminder. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun start() {
        // The bare reference is evaluated only for its side effects, ahead of signOut, so each
        // test starts signed out against the same server object.
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun eachCardOpensItsScreenAndBackReturnsWithThePickBadge() {
        // signIn returns the session whose token, id and defaultCompany become the request headers
        // below.
        val user = AppDriver.signIn("13800138001", "pda123456")
        val request = Request.Builder()
            .url(AppDriver.server.baseUrl() + "api/sales_order/listPick?mine=true&includeUnassigned=true")
            .header("token", user.token).header("id", user.id.toString()).header("cid", user.defaultCompany.toString()).build()
        val listed = OkHttpClient().newCall(request).execute().use {
            // Counts the entries under data.list in the JSON answer, which is the number the pick
            // badge is expected to show.
            JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject["list"].asJsonArray.size()
        }
        val app = AppDriver(compose).launch().waitFor("张明")
        // A count of zero would make the badge check below meaningless.
        assertTrue(listed > 0)
        app.waitFor(listed.toString())
        for (card in listOf("扫码出库", "扫码配货", "出入库", "调拨", "扫码盘点", "扫码找货")) {
            app.click(card)
            // The home title stays absent while a card's screen is open. The message lists the
            // screen texts for diagnosis.
            assertFalse("$card opened: ${app.texts()}", app.has("织云PDA"))
            app.back()
            app.waitFor("织云PDA")
        }
    }

    @Test
    fun newPickTasksAreAnnouncedOnceWithVibration() {
        AppDriver.signIn("13800138001", "pda123456")
        val app = AppDriver(compose).launch().waitFor("张明")
        // orEmpty turns a missing toast into a failed match instead of a null error. The regex
        // accepts either a count of new tasks or a single named task.
        assertTrue(app.newToast().orEmpty().matches(Regex("有 \\d+ 个新的配货任务|新的配货任务: .+")))
        val vibrator = ApplicationProvider.getApplicationContext<Context>()
            .getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The vibrator shadow reports the duration of the last vibration, which is expected to be
        // 500 ms.
        assertEquals(500L, shadowOf(vibrator).milliseconds)
        // Advances 61 seconds. Tasks that were already announced must not produce another toast.
        app.waitSeconds(61)
        assertNull("tasks already announced stay quiet", app.newToast())
    }
}
