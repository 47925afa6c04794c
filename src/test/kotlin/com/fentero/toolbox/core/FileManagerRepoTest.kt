/*
 * Checks that FileManagerRepo's copy and move both refuse to paste onto a name that already
 * exists. Each returns a failed result whose message contains the skip marker, the target keeps
 * its old text and the source stays in place. Root is requested first through RootShell.
 */
package com.fentero.toolbox.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileManagerRepoTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pasteOntoAnExistingNameLeavesTheTargetAsItWas() = runBlocking {
        assertTrue(RootShell.request(10_000))
        val src = tmp.newFolder("src").resolve("a.txt").apply { writeText("new") }
        val dest = tmp.newFolder("dest")
        val target = dest.resolve("a.txt").apply { writeText("old") }
        // Both functions take the source paths and the destination folder, so the same files serve
        // both runs; for move, src must survive because the skipped item is not moved.
        for (paste in listOf(FileManagerRepo::copy, FileManagerRepo::move)) {
            val r = paste(listOf(src.path), dest.path)
            assertFalse(r.ok)
            assertTrue(r.message, r.message.contains("已跳过"))
            assertEquals("old", target.readText())
            assertTrue(src.exists())
        }
    }
}
