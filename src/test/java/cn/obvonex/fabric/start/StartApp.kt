package cn.obvonex.fabric.start

import cn.obvonex.fabric.AppDriver
import cn.obvonex.fabric.stubs.printer.BluetoothPrinterStandIn
import cn.obvonex.fabric.stubs.printer.LabelPrinterDevice
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app under Robolectric against the warehouse server stand-in, driven by one
 * command a line from stdin (screen, click, type, scan, back, wait, shot, quit).
 */
fun main() {
    // Running through JUnitCore lets the RobolectricTestRunner and the Compose rule below set up
    // the Android environment, which a plain main could not use.
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @get:Rule
    val compose = AppDriver.composeRule()

    /**
     * lateinit: run assigns it before the first report call, and report reads it, so pairing must
     * stay ahead of the first report.
     */
    private lateinit var printer: LabelPrinterDevice

    @Test
    fun run() {
        println("warehouse server stand-in: " + AppDriver.server.baseUrl())
        // Pairing comes before launch, so the bonded device already exists when the app starts.
        printer = BluetoothPrinterStandIn.pair("00:11:22:33:44:55", "LP-Printer")
        println("label printer stand-in: LP-Printer 00:11:22:33:44:55, paired")
        val app = AppDriver(compose).launch()
        report(app)
        val input = System.`in`.bufferedReader()
        while (true) {
            // readLine gives null at end of input, and that returns from run, so a closed stdin
            // ends the session as a passing test.
            val line = input.readLine()?.trim() ?: return
            // Example: "type 手机号 123" gives command "type" and rest "手机号 123", and the type branch
            // splits rest again into label and text. A line with no space gets rest "" because of
            // substringAfter's default.
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            // Any throwable from a command, such as a NumberFormatException from "wait abc", is
            // printed, and the loop continues with a report.
            try {
                // A blank line skips the report through continue. "screen" does nothing, so it
                // only causes the report below to reprint the screen.
                when (command) {
                    "" -> continue
                    "screen" -> Unit
                    "click" -> app.click(rest)
                    "type" -> app.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                    "scan" -> app.scan(rest)
                    "back" -> app.back()
                    "wait" -> app.waitSeconds(rest.toLong())
                    "shot" -> println("shot: " + app.shot(rest).path)
                    "quit" -> return
                    else -> println("commands: screen, click <text>, type <field label> <text>, scan <code>, back, wait <seconds>, shot <name>, quit")
                }
            } catch (e: Throwable) {
                println("error: ${e.message}")
            }
            report(app)
        }
    }

    private fun report(app: AppDriver) {
        app.newToast()?.let { println("toast: $it") }
        app.startedActivities().forEach { println("activity started: $it") }
        // Printer output is printed only when takeNew returns bytes, converted by printable,
        // trimmed at the end and indented two spaces.
        printer.takeNew().takeIf { it.isNotEmpty() }?.let { println("printer received:\n" + LabelPrinterDevice.printable(it).trimEnd().prependIndent("  ")) }
        println("screen:")
        app.texts().forEach { println("  $it") }
    }
}
