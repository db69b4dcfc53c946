package cn.obvonex.fabric

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import cn.obvonex.fabric.data.local.DataStoreManager
import cn.obvonex.fabric.data.local.dataStore
import cn.obvonex.fabric.data.model.User
import cn.obvonex.fabric.stubs.WarehouseServerStub
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Plays the host's and the devices' part for the app under Robolectric: starts the warehouse
 * server stand-in and points the app at it, launches MainActivity, and reads or drives its screen
 * (texts, clicks, typing, PDA scans, back, waiting, screenshots). Used by the tests and the start.
 */
class AppDriver(private val compose: ComposeTestRule) {
    private var scenario: ActivityScenario<MainActivity>? = null
    private var toastsSeen = 0

    fun launch(): AppDriver {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        return this
    }

    /** Closes the activity; one left open and animating keeps Compose busy in the next test. */
    fun close() {
        scenario?.close()
    }

    /** Lets the main looper, Compose and the background calls to the stand-in run to rest. */
    fun settle(millis: Long = 600) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        } while (System.currentTimeMillis() < end)
    }

    /** Texts of every window, top to bottom, each node once: text, field contents, icon names. */
    fun texts(): List<String> = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val c = node.config
            c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${c.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()}: $it]" }
                ?: c.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            node.children.forEach(::walk)
        }
        walk(root)
        out
    }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Waits (real time, for the calls to the stand-in) until some text on screen contains [text]. */
    fun waitFor(text: String, seconds: Int = 10): AppDriver {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed; screen: ${texts()}" }
            settle(200)
        }
        return this
    }

    fun click(text: String) {
        val nodes = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
        val count = nodes.fetchSemanticsNodes().size
        check(count > 0) { "nothing shows \"$text\"" }
        nodes[count - 1].performClick()
        settle()
    }

    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
        settle(300)
    }

    /** The PDA's scan engine reads a code: it arrives as the vendor broadcast. */
    fun scan(code: String) {
        ApplicationProvider.getApplicationContext<android.content.Context>()
            .sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", code))
        settle()
    }

    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** Time passes: the app's clock moves on by [seconds] and its delayed work runs. */
    fun waitSeconds(seconds: Long) {
        for (i in 0 until seconds) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            settle(100)
        }
        settle()
    }

    /** The newest toast, if one was shown since the last call. */
    fun newToast(): String? {
        val count = ShadowToast.shownToastCount()
        return ShadowToast.getTextOfLatestToast().takeIf { count > toastsSeen }.also { toastsSeen = count }
    }

    /** Activities the app started (e.g. the package installer). */
    fun startedActivities(): List<Intent> {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** Draws every window (dialogs centred over the activity) into target/run/<name>.png. */
    fun shot(name: String): File {
        compose.onRoot(useUnmergedTree = true)
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val roots = views.filterIsInstance<View>()
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (view in roots) {
            canvas.save()
            canvas.translate((base.width - view.width) / 2f, (base.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File("target/run/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /**
         * The Compose rule for the app: its effects run on the main thread, as on a device, and
         * move on as [settle] advances them (the default test dispatcher would run an effect on
         * whichever thread resumed it).
         */
        @OptIn(ExperimentalTestApi::class)
        fun composeRule() = createEmptyComposeRule(effectContext = Dispatchers.Main)

        private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

        /**
         * Starts the app's storage afresh with no stored account, as a new process would: the
         * DataStore singleton outlives a test, and an edit the last test left queued on its main
         * looper would block it for good.
         */
        fun signOut() {
            val delegate = Class.forName("cn.obvonex.fabric.data.local.DataStoreManagerKt")
                .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            runBlocking { context.dataStore.edit { it.clear() } }
        }

        /** Signs in at the stand-in as the app would and stores that session, as after J2. */
        fun signIn(mobile: String, password: String): User {
            val body = """{"mobile":"$mobile","password":"$password","loginType":"mobile_password","platform":"pda"}"""
            val request = Request.Builder().url(server.baseUrl() + "api/pda/login")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            val json = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
            val user = Gson().fromJson(JsonParser.parseString(json).asJsonObject["data"], User::class.java)
            runBlocking { DataStoreManager(context.dataStore).savePdaLogin(user, mobile) }
            return user
        }

        /** One stand-in per test JVM; the app is pointed at it before anything reads its address. */
        val server: WarehouseServerStub by lazy {
            WarehouseServerStub.start(0).also {
                System.setProperty("warehouse.baseUrl", it.baseUrl() + "api/")
                System.setProperty("warehouse.ossUrl", it.baseUrl().trimEnd('/'))
            }
        }
    }
}
