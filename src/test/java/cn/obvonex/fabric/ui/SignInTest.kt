package cn.obvonex.fabric.ui

import cn.obvonex.fabric.AppDriver
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J2 password, J3 SMS code, J4 sign out, J5 expired session, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    @get:Rule
    val compose = AppDriver.composeRule()

    @Before
    fun start() {
        // Evaluated for its side effects ahead of signOut, so each test starts from the sign-in
        // screen.
        AppDriver.server
        AppDriver.signOut()
    }

    @Test
    fun passwordSignInOpensHome() {
        val app = AppDriver(compose).launch()
        app.click("登 录")
        // The account check happens before any request, so no wait is needed.
        assertTrue("blank account is refused locally", app.has("请输入手机号 / 账号"))
        app.type("手机号", "13800138002")
        app.type("登录密码", "wrong-password")
        app.click("登 录")
        app.waitFor("仓管登录")
        // The password was typed, so the local missing-password message must be absent, and the
        // message containing 密码 can only come from the server.
        assertFalse(app.has("请输入密码"))
        assertTrue("the server's message shows: ${app.texts()}", app.texts().any { it.contains("密码") })
        app.type("登录密码", "pda123456")
        app.click("登 录")
        // The home header joining company and user name shows that sign-in succeeded.
        app.waitFor("杭州织锦纺织有限公司 · 李娜")
    }

    @Test
    fun smsCodeSignInOpensHome() {
        val app = AppDriver(compose).launch()
        app.click("用短信验证码登录")
        app.type("手机号", "1380013")
        app.click("获取验证码")
        assertTrue(app.has("请输入 11 位手机号"))
        // The short number was refused locally, so the server recorded no code for it.
        assertEquals(null, AppDriver.server.lastSmsCode("1380013"))
        app.type("手机号", "13800138002")
        app.click("获取验证码")
        app.waitFor("重新发送")
        app.type("短信验证码", AppDriver.server.lastSmsCode("13800138002"))
        app.click("登 录")
        app.waitFor("杭州织锦纺织有限公司 · 李娜")
    }

    @Test
    fun signOutRevokesTheSessionAndReturnsToSignIn() {
        // Signing in before launch means the app starts on home with this session.
        val user = AppDriver.signIn("13800138002", "pda123456")
        val app = AppDriver(compose).launch().waitFor("李娜")
        app.click("退出登录")
        app.waitFor("仓管登录")
        val request = Request.Builder().url(AppDriver.server.baseUrl() + "api/warehouse/list")
            .header("token", user.token).header("id", user.id.toString()).header("cid", user.defaultCompany.toString()).build()
        // The token from before sign-out is sent again, and the server must now answer 401.
        assertEquals(401, OkHttpClient().newCall(request).execute().use { it.code })
    }

    @Test
    fun expiredSessionSaysSoAndReturnsToSignIn() {
        AppDriver.signIn("13800138002", "pda123456")
        // A lifetime of 0 ms makes the stored session already expired when the app starts.
        AppDriver.server.setTokenLifetimeMillis(0)
        try {
            val app = AppDriver(compose).launch().waitFor("仓管登录")
            assertEquals("登录态已失效，请重新登录", app.newToast())
        } finally {
            // Restores 12 hours, which is 12 × 60 × 60 × 1000 = 43,200,000 ms, even if the
            // assertions fail.
            AppDriver.server.setTokenLifetimeMillis(12L * 60 * 60 * 1000)
        }
    }
}
