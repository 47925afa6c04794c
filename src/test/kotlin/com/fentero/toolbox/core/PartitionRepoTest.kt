/*
 * Backs up one partition twice and checks that PartitionRepo.listBackups returns exactly the two
 * resulting paths, each tagged with the partition's name, and that the first file holds the
 * block's bytes. Paths.base points at the temporary folder, so the listing sees only these
 * backups.
 */
package com.fentero.toolbox.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import kotlin.random.Random

class PartitionRepoTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun twoBackupsOfOnePartitionGiveTwoFilesNamedAfterIt() = runBlocking {
        assertTrue(RootShell.request(10_000))
        Paths.base = tmp.root.path
        // Seeded, so the 64 KiB content is the same on every run.
        val bytes = Random(3).nextBytes(64 * 1024)
        val part = Partition("boot_a", tmp.newFile("blk").apply { writeBytes(bytes) }.path, bytes.size.toLong())
        val first = PartitionRepo.backup(part) { _, _ -> }
        // A pause of over a second between the backups; the set check below fails if both backups
        // come back with one path.
        Thread.sleep(1_100)
        val second = PartitionRepo.backup(part) { _, _ -> }
        assertTrue(first.message, first.ok && second.ok)
        val backups = PartitionRepo.listBackups()
        assertEquals(setOf(first.path, second.path), backups.map { it.path }.toSet())
        assertTrue(backups.all { it.partitionName == "boot_a" })
        assertArrayEquals(bytes, File(first.path!!).readBytes())
    }
}
