package cn.obvonex.fabric.core.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J18: which decoded frames reach the screen as a scan. */
class CameraScanGateTest {
    @Test
    fun oneShotPassesTheFirstCodeOnly() {
        val gate = CameraScanGate(continuous = false)
        assertNull(gate.accept(null, 0))
        assertNull(gate.accept("   ", 10))
        assertEquals("B24-0001", gate.accept(" B24-0001 ", 20))
        assertNull(gate.accept("B24-0002", 30))
        assertNull(gate.accept(null, 2_000))
        assertNull(gate.accept("B24-0001", 2_100))
    }

    @Test
    fun continuousPassesEachCodeOnceUntilItLeavesTheViewFor600ms() {
        val gate = CameraScanGate(continuous = true)
        assertEquals("A", gate.accept("A", 0))
        assertNull(gate.accept("A", 100))
        assertNull(gate.accept(null, 650))      // gone 550 ms: still the same roll
        assertNull(gate.accept("A", 700))
        assertEquals("B", gate.accept("B", 800))
        assertEquals("A", gate.accept("A", 900)) // another code came between
        assertNull(gate.accept(null, 1_500))     // gone 600 ms: taken off
        assertEquals("A", gate.accept("A", 1_600))
    }
}
