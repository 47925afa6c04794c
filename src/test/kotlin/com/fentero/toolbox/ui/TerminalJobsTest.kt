/*
 * Runs commands through terminalRun as the terminal screen would, and checks the lines it appends:
 * the echoed input, output, errors and an exit-code INFO line. It also checks how cd changes
 * termCwd. type() records the terminal's size before each command and, once termBusy clears,
 * returns only the lines that command added.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.await
import com.fentero.toolbox.core.TermLine
import com.fentero.toolbox.core.TermLine.Kind.ERROR
import com.fentero.toolbox.core.TermLine.Kind.INFO
import com.fentero.toolbox.core.TermLine.Kind.INPUT
import com.fentero.toolbox.core.TermLine.Kind.OUTPUT
import com.fentero.toolbox.startedViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 18 (Terminal) through MainViewModel.terminalRun as the screen's input calls it. */
@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest {
    private val vm = startedViewModel()

    private fun type(cmd: String): List<TermLine> {
        // The size taken before running limits the result to this command's lines; after clear the
        // list is empty, so type returns an empty list.
        val from = vm.terminal.size
        vm.terminalRun(cmd)
        await(what = cmd) { !vm.termBusy }
        return vm.terminal.drop(from)
    }

    @Test
    fun job18_runsCommandsAsRootCdsAndClears() {
        // Input is echoed after the working folder and a "$" prompt, then comes the output, then
        // the exit status as an INFO line; id -u printing 0 shows commands run as root.
        assertEquals(listOf(TermLine("/ $ id -u", INPUT), TermLine("0", OUTPUT), TermLine("exit 0", INFO)), type("id -u"))
        type("cd /data/local/tmp")
        assertEquals("/data/local/tmp", vm.termCwd)
        assertEquals(TermLine("/data/local/tmp", OUTPUT), type("pwd")[1])
        type("clear")
        assertTrue(vm.terminal.isEmpty())
        type("echo x")
        vm.clearTerminal()
        assertTrue(vm.terminal.isEmpty())
    }

    @Test
    fun job18_cdToMissingFolderAndFailingCommandShowErrors() {
        val cwd = vm.termCwd
        val cd = type("cd /nonexistent-dir")
        // A failed cd ends with an ERROR line naming the folder and leaves termCwd unchanged.
        assertEquals(ERROR, cd.last().kind)
        assertTrue(cd.last().text, cd.last().text.contains("nonexistent-dir"))
        assertEquals(cwd, vm.termCwd)

        val ls = type("ls /nonexistent-dir")
        // The failing ls gives its error as the second line and exit 2 as the third.
        assertEquals(ERROR, ls[1].kind)
        assertEquals(TermLine("exit 2", INFO), ls[2])

        // A working folder removed from under the terminal does not lock it there.
        type("mkdir -p /data/local/tmp/t18"); type("cd /data/local/tmp/t18"); type("rmdir /data/local/tmp/t18")
        // After the current folder has been removed, cd / must still succeed.
        type("cd /")
        assertEquals("/", vm.termCwd)
    }
}
