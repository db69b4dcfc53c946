package cn.obvonex.fabric.ui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.core.update.Updater
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J19: check at start, dialog, download with progress, package installer through the FileProvider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun start() {
        AppDriver.server
        AppDriver.signOut()
    }

    @After
    fun backToCurrentRelease() = AppDriver.server.setRelease(33, "1.0.32", false)

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        AppDriver.server.setRelease(34, "1.0.33", false)
        val app = AppDriver(compose).launch().waitFor("发现新版本 1.0.33")
        assertTrue(app.has("扫码出库支持公开码链接"))
        assertTrue(app.has("暂不更新"))
        app.click("立即更新")
        var install: Intent? = null
        // Retries up to 50 times until the app has started an activity, which is expected to be
        // the installer.
        for (i in 0 until 50) {
            install = app.startedActivities().firstOrNull() ?: continue.also { app.settle(200) }
            break
        }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI under the updates path, not as a file path.
        assertEquals("content://cn.obvonex.warehouse.fileprovider/updates/update-34.apk", install.data.toString())
        // The installer can only read the content URI if the read-grant flag is set.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir.resolve("update-34.apk")
        // The downloaded file in cacheDir must hold exactly 262144 bytes.
        assertEquals(262144L, apk.length())
    }

    @Test
    fun onlyANewerVersionIsOfferedAndAForcedOneCannotBeDeclined() {
        // Updater is built directly on the application context to test the version comparison
        // without the UI.
        val updater = Updater(ApplicationProvider.getApplicationContext())
        // With release 33 / 1.0.32, the state the @After leaves, checkLatest is expected to return
        // null.
        assertNull("the same version is no update", runBlocking { updater.checkLatest() })
        // A forced flag does not turn an older release into an update.
        AppDriver.server.setRelease(32, "1.0.31", true)
        assertNull("an older version is no update", runBlocking { updater.checkLatest() })

        AppDriver.server.setRelease(35, "1.0.34", true)
        val app = AppDriver(compose).launch().waitFor("发现新版本 1.0.34")
        // A forced update offers no "暂不更新" button.
        assertFalse(app.has("暂不更新"))
        app.back()
        assertTrue("back does not close a forced update", app.has("发现新版本 1.0.34"))
    }
}
