/*
 * Checks what the app opens with: without a stored session it shows the sign-in screen, and after
 * AppDriver.signIn it shows the home workbench. The workbench has a header made of the company
 * name and the user name, and the "扫码配货" card. Each test begins from signOut.
 */
package cn.obvonex.fabric

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J1: the start shows sign-in or the home workbench by the stored session. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun pointAtServer() {
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun withoutSessionTheSignInScreenShows() {
        val app = AppDriver(compose).launch()
        // The screen texts are the failure message.
        assertTrue(app.texts().toString(), app.has("仓管登录"))
    }

    @Test
    fun storedSessionOpensHomeWithUserAndCompany() {
        // signIn returns the signed-in user, whose company and name the header should show.
        val user = AppDriver.signIn("13800138001", "pda123456")
        val app = AppDriver(compose).launch()
        assertTrue(app.texts().toString(), app.has(user.companyName + " · " + user.name))
        assertTrue(app.has("扫码配货"))
    }
}
