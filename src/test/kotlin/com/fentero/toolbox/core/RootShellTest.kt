package com.fentero.toolbox.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** RootShell through the device stand-in's su (stubs/device/bin first on PATH). */
class RootShellTest {
    @Test
    fun outputExitStatusAndLiveLinesComeBack() {
        val lines = mutableListOf<Pair<String, Long>>()
        val r = RootShell.exec("echo one; echo two >&2; sleep 1; echo three; exit 3") {
            lines += it to System.nanoTime()
        }
        val end = System.nanoTime()
        assertEquals("one\ntwo\nthree\n", r.out)
        assertEquals(listOf("one", "two", "three"), lines.map { it.first })
        assertEquals(3, r.code)
        assertFalse(r.ok || r.timedOut)
        // "two" arrived while the script was still sleeping, not after it ended
        assertTrue(end - lines[1].second > 700_000_000L)
        assertTrue(RootShell.exec("[ \"$(id -u)\" = 0 ]").ok)
    }

    @Test
    fun scriptOutlivingItsTimeoutIsKilledWithItsChildren() {
        val pidFile = File.createTempFile("rootshell", ".pid").apply { deleteOnExit() }
        val start = System.currentTimeMillis()
        val r = RootShell.exec("echo begun; sleep 30 & echo $! > ${Fmt.shellQuote(pidFile.path)}; wait; echo never", 1_500)
        assertTrue(System.currentTimeMillis() - start < 10_000)
        assertTrue(r.timedOut)
        assertFalse(r.ok)
        assertEquals("begun\n", r.out)
        val pid = pidFile.readText().trim().toLong()
        // killed, then reaped (a zombie until then); an unkilled sleep would live on for 30 s
        assertTrue((1..50).any { Thread.sleep(100); !ProcessHandle.of(pid).map { it.isAlive }.orElse(false) })
    }

    @Test
    fun requestGrantsRootThroughSu() {
        assertTrue(RootShell.request(10_000))
        assertTrue(RootShell.granted)
    }
}
