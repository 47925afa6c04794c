/*
 * Exercises the partition list, single-partition backup and flash, the critical-partition backup,
 * and backup restore and deletion through MainViewModel's public jobs. Results are checked by
 * reading and writing the partition block files directly. Each test gets a view model whose
 * partition list has finished loading. Most jobs run through snackOf, which clears the old snack,
 * starts the job and waits until no operation is active and a new snack is present. Assertions
 * then compare that snack text and the bytes on disk.
 */
package com.fentero.toolbox.ui

import android.net.Uri
import com.fentero.toolbox.await
import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.Danger
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.startedViewModel
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–6 (Partitions, Partition detail, Backups) through MainViewModel on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class PartitionJobsTest {
    /**
     * Each test instance builds its own view model and blocks until partitions have loaded and
     * loading has stopped, so part() lookups never see an empty list.
     */
    private val vm = startedViewModel().also { vm -> await(what = "partitions") { vm.partitions.isNotEmpty() && !vm.partitionsLoading } }

    /**
     * single() throws if the name is missing or appears twice, so a test fails loudly on either.
     */
    private fun part(name: String) = vm.partitions.single { it.name == name }
    /**
     * Reads at most n bytes from the start of the file; readNBytes returns fewer only at end of
     * file.
     */
    private fun head(path: String, n: Int) = File(path).inputStream().use { it.readNBytes(n) }
    /**
     * Writes from offset 0 without truncating, so bytes past bytes.size keep their old content.
     */
    private fun write(path: String, bytes: ByteArray) = RandomAccessFile(path, "rw").use { it.write(bytes) }

    /** Runs one view-model job and gives back its snack. */
    private fun snackOf(job: () -> Unit): String {
        // Clearing first matters: otherwise a snack left by an earlier job would end the wait at
        // once.
        vm.consumeSnack()
        job()
        // Both conditions are needed: the operation must have ended and the job must have posted
        // its message.
        await(what = "the job's message") { vm.op == null && vm.snack != null }
        return vm.snack!!
    }

    private fun image(bytes: ByteArray) =
        Uri.fromFile(File.createTempFile("image", ".img").apply { deleteOnExit(); writeBytes(bytes) })

    @Test
    fun job02_partitionsListedWithSizeSlotAndRisk() {
        vm.loadPartitions()
        await(what = "the reload") { !vm.partitionsLoading }
        assertEquals(4096L * 1024, part("boot_b").size)
        assertEquals("B", part("boot_b").slot)
        assertEquals(Danger.CRITICAL, part("persist").danger)
        assertEquals(Danger.SAFE, part("misc").danger)
        assertEquals("boot_a", vm.partitions.first().name)
    }

    @Test
    fun job03_backupWritesPartitionImageUnderOutputFolder() {
        val p = part("init_boot_a")
        // The snack holds the file name after the success prefix, then a newline and "SHA-256 "
        // before the hex digest; the split yields exactly those two parts.
        val (name, sha) = snackOf { vm.backup(p) }.substringAfter("备份完成：").split("\nSHA-256 ")
        val file = File(Paths.BACKUP_DIR, name)
        assertTrue(name, name.startsWith("init_boot_a_") && name.endsWith(".img"))
        // The backup must equal exactly the first size bytes of the partition.
        assertArrayEquals(head(p.path, p.size.toInt()), file.readBytes())
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        // Formats each digest byte as two lower-case hex digits, the form the snack is compared
        // against.
        assertEquals(digest.joinToString("") { "%02x".format(it) }, sha)
        // The backup list refreshes after the snack appears, so the test waits for the new file to
        // be listed.
        await(what = "the backup list") { vm.backups.any { it.path == file.path } }
    }

    @Test
    fun job03_aPartitionThatCannotBeReadIsAFailedBackup() {
        // The path does not exist, so reading the partition fails.
        val gone = Partition("boot_a", "/dev/block/by-name/nosuch", 4096)
        val message = snackOf { vm.backup(gone) }
        assertTrue(message, message.startsWith("备份失败"))
    }

    @Test
    fun job04_flashWritesImageToPartition() {
        val p = part("boot_b")
        // 300 000 random bytes, well under boot_b's 4 MiB size checked in job02.
        val bytes = Random.nextBytes(300_000)
        assertEquals("已写入 boot_b", snackOf { vm.flash(p, image(bytes)) })
        assertArrayEquals(bytes, head(p.path, bytes.size))
    }

    @Test
    fun job04_imageLargerThanPartitionOrUnreadableIsRefused() {
        val p = part("vbmeta_b")
        val before = head(p.path, p.size.toInt())
        // One byte over the partition's size, every byte set to 7.
        val tooBig = snackOf { vm.flash(p, image(ByteArray(p.size.toInt() + 1) { 7 })) }
        assertTrue(tooBig, tooBig.contains("镜像大于分区"))
        assertEquals("无法读取镜像文件", snackOf { vm.flash(p, Uri.fromFile(File("/nonexistent/x.img"))) })
        // Neither refused flash may have changed the partition.
        assertArrayEquals(before, head(p.path, p.size.toInt()))
    }

    @Test
    fun job05_criticalBackupSavesEveryCriticalPartition() {
        val start = System.currentTimeMillis()
        assertEquals("已备份 13 个关键分区", snackOf { vm.backupCritical() })
        // Files modified since the test started are taken to be this job's backups.
        val added = File(Paths.BACKUP_DIR).listFiles()!!.filter { it.lastModified() >= start }
        // BackupFile is used only to parse the partition name from each file name; its size and
        // time are passed as 0.
        val names = added.map { BackupFile(it.path, 0, 0).partitionName }.toSet()
        assertEquals(setOf("boot_a", "boot_b", "init_boot_a", "init_boot_b", "vendor_boot_a", "vendor_boot_b",
            "dtbo_a", "dtbo_b", "vbmeta_a", "vbmeta_b", "vbmeta_system_a", "vbmeta_system_b", "recovery"), names)
    }

    /** Also issue 14: two backups of one partition are two files, and each names its partition for restore. */
    @Test
    fun job06_backupsListRestoreAndDelete() {
        val p = part("dtbo_b")
        // Random content is written first so that a restore can be told apart from the zeroed
        // partition later.
        val original = Random.nextBytes(4096).also { write(p.path, it) }
        val first = snackOf { vm.backup(p) }.substringAfter("备份完成：").substringBefore("\n")
        // Waits past a full second between the two backups; the test then requires their file
        // names to differ.
        Thread.sleep(1_100)
        val second = snackOf { vm.backup(p) }.substringAfter("备份完成：").substringBefore("\n")
        assertNotEquals(first, second)
        await(what = "both backups listed") { vm.backups.count { it.name == first || it.name == second } == 2 }
        val backup = vm.backups.single { it.name == first }
        assertEquals("dtbo_b", backup.partitionName)

        // Zeroes the partition so the restore must bring back the original bytes.
        write(p.path, ByteArray(4096))
        assertEquals("已恢复 dtbo_b", snackOf { vm.restore(backup) })
        assertArrayEquals(original, head(p.path, 4096))

        vm.deleteBackup(backup)
        // Only the deleted backup disappears; the second backup of the same partition stays
        // listed.
        await(what = "the deletion") { vm.backups.none { it.name == first } && vm.backups.any { it.name == second } }
        assertTrue(!File(backup.path).exists())
    }

    @Test
    fun job06_restoreWithoutItsPartitionIsRefused() {
        // The file name points to no partition on the device; size and time play no part in the
        // refusal.
        val orphan = BackupFile("${Paths.BACKUP_DIR}/nosuch_20250101_000000.img", 4096, 0)
        assertEquals("找不到与 ${orphan.name} 对应的分区", snackOf { vm.restore(orphan) })
    }
}
