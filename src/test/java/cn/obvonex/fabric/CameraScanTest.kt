/*
 * Checks the camera scan path on the stocktake screen under Robolectric, driven through AppDriver:
 * sign in, open the scan stocktake card, choose a warehouse, then tap camera scan twice. The first
 * time, the camera permission request is answered with a denial, and the screen shows the
 * permission message until back is pressed. The second time, the request is granted. The host has
 * no camera, so the screen reports that the camera cannot open. answerCameraRequest plays the
 * system dialog: it takes the request the resumed activity started, checks it asks only for
 * CAMERA, and hands back the answer.
 */
package cn.obvonex.fabric

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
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

/** J18: the camera scanner asks for the permission, then binds the back camera or says it cannot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraScanTest {
    /**
     * Each test gets its own Compose rule from AppDriver, which the driver uses to find and click
     * nodes.
     */
    @get:Rule
    val compose = AppDriver.composeRule()

    /**
     * Application context, used to grant or deny the camera permission on its Robolectric shadow.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun pointAtServer() {
        // Read only for its side effect; the value is not kept.
        AppDriver.server
        // Each test starts signed out and signs in itself.
        AppDriver.signOut()
    }

    /** The system's permission dialog, which the app started for a result, returns the user's answer. */
    private fun AppDriver.answerCameraRequest(grant: Boolean) {
        // single() fails the test unless exactly one activity is resumed.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Takes the next activity the app started for a result, which should be the permission
        // request.
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        // The request must name CAMERA and nothing else.
        assertEquals(listOf(Manifest.permission.CAMERA), dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // The grant is recorded before the result arrives, so a later permission check agrees with
        // the answer.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Delivers the answer to the activity as if the dialog had closed with RESULT_OK.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer)
        // Lets the app handle the result before the caller looks at the screen.
        settle()
    }

    @Test
    fun cameraAsksForThePermissionThenBindsOrSaysItCannot() {
        // Denied at the start, so tapping camera scan has to raise a request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        AppDriver.signIn("13900139003", "pda654321")
        // Waits for the stocktake card on the home workbench.
        val driver = AppDriver(compose).launch().waitFor("扫码盘点")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("扫码盘点"))
        driver.click("扫码盘点")
        driver.click("请选择仓库")
        driver.click("柯桥中转仓")
        // The submit button shows once a warehouse is chosen and the screen is ready to scan.
        driver.waitFor("提交盘点")

        // First round: the user refuses.
        driver.click("摄像头扫码")
        driver.answerCameraRequest(grant = false)
        driver.waitFor("需要相机权限才能扫码")
        driver.back()
        driver.waitFor("提交盘点")
        // Back closes the permission message and leaves the stocktake screen in place.
        assertFalse(driver.has("需要相机权限才能扫码"))

        // Second round: the user grants.
        driver.click("摄像头扫码")
        driver.answerCameraRequest(grant = true)
        // CameraX and ML Kit start (the app's manifest carries their entries); this host has no
        // camera, so binding the back camera fails and the screen says so.
        driver.waitFor("无法打开摄像头，请返回后重试")
        // Confirms the failure message comes from there being no camera at all, not from a missing
        // permission.
        assertTrue(ProcessCameraProvider.getInstance(app).get().availableCameraInfos.isEmpty())
        driver.click("返回")
        driver.waitFor("提交盘点")
    }
}
