/*
 * Lists block partitions, copies a partition into a timestamped image file, writes an image back
 * onto a partition, and lists or deletes saved images, each step as one root shell script run
 * through RootShell on the IO dispatcher. Each script prints tagged lines (P|, PROGRESS, FAILED:,
 * OK, a hash line), which Kotlin parses either after the run or through a per-line callback that
 * feeds onProgress. list, backup, flash and listBackups return an empty or failed result when root
 * isn't granted; deleteBackup and sha256 don't check. The Partition values from list carry the
 * node path and size that backup and flash depend on.
 */
package com.fentero.toolbox.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Partition enumeration, backup and image flashing, each operation run as a
 * single root shell script.
 */
object PartitionRepo {

    internal fun sh(body: String) = body.trimIndent().replace('\u00a7', '$')

    // One root session: walks both known by-name roots, resolves each name to
    // its canonical block node and size, and verifies that node is a real
    // block device. Emits one `P|name|node|bytes` line per partition.
    internal val listScript = sh("""
        for base in /dev/block/by-name /dev/block/bootdevice/by-name; do
          [ -d "${'$'}base" ] || continue
          for f in "${'$'}base"/*; do
            [ -e "${'$'}f" ] || continue
            n=${'$'}{f##*/}
            t=${'$'}(readlink -f "${'$'}f" 2>/dev/null)
            [ -n "${'$'}t" ] || continue
            [ -b "${'$'}t" ] || continue
            b=${'$'}{t##*/}
            sz=${'$'}(blockdev --getsize64 "${'$'}t" 2>/dev/null)
            if [ -z "${'$'}sz" ] || [ "${'$'}sz" = "0" ]; then
              s=${'$'}(cat /sys/class/block/${'$'}b/size 2>/dev/null)
              if [ -n "${'$'}s" ]; then sz=${'$'}((s * 512)); fi
            fi
            [ -n "${'$'}sz" ] || sz=0
            echo "P|${'$'}n|${'$'}t|${'$'}sz"
          done
        done
        """)

    /** Priority class used to order partitions: boot images first, misc last. */
    internal fun rank(name: String): Int = when (PartitionMeta.baseName(name)) {
        "boot", "init_boot" -> 0
        "vbmeta", "dtbo" -> 2
        "system", "vendor", "product", "super" -> 3
        "userdata", "metadata", "cache" -> 4
        "recovery" -> 1
        else -> 5
    }

    suspend fun list(): List<Partition> = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext emptyList()
        // Output is parsed only after the whole script finishes, within a 60-second limit.
        val r = RootShell.exec(listScript, timeoutMs = 60_000)
        val seen = LinkedHashMap<String, Partition>()
        for (line in r.out.lineSequence()) {
            if (!line.startsWith("P|")) continue
            // A name or node containing '|' yields more than four fields, so that line is dropped
            // rather than misread.
            val parts = line.split('|')
            if (parts.size != 4) continue
            val name = parts[1]
            val path = parts[2]
            // A size that isn't a number becomes 0; backup then refuses that partition, and flash
            // skips its size check.
            val size = parts[3].toLongOrNull() ?: 0L
            if (name.isBlank() || path.isBlank()) continue
            // Keep the first entry per name (both by-name roots may list it).
            if (seen.containsKey(name)) continue
            seen[name] = Partition(name, path, size)
        }
        // Sorts by rank, then alphabetically within a rank, so boot (0) comes before recovery (1),
        // then vbmeta (2).
        seen.values.sortedWith(compareBy({ rank(it.name) }, { it.name }))
    }

    /**
     * Stream a partition into a backup image: a plain `dd` from the block
     * node into a named file in the backup directory.
     */
    suspend fun backup(
        partition: Partition,
        onProgress: (Float, String) -> Unit,
    ): ShellOutcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext ShellOutcome(ok = false)
        // Refused here because progress is computed as bytes copied divided by this size.
        if (partition.size <= 0) return@withContext ShellOutcome(ok = false, message = "无法读取分区大小")

        // Space check against the free space of /sdcard, with 64 MiB headroom.
        val freeR = RootShell.exec("df -k /sdcard 2>/dev/null | tail -n1 | awk '{print ${'$'}4}'", timeoutMs = 10_000)
        val freeKb = freeR.out.trim().toLongOrNull()
        // If df gives no number, freeKb is null and the check is skipped. For a 100 MiB partition,
        // at least 164 MiB (167936 KiB) must be free.
        if (freeKb != null && freeKb * 1024 < partition.size + 64 * 1024 * 1024) {
            return@withContext ShellOutcome(ok = false, message = "存储空间不足，无法备份")
        }

        // Locale.US keeps the stamp in ASCII digits, giving names like boot_<stamp>.img that sort
        // by time.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "${partition.name}_$ts.img"
        val dest = "${Paths.BACKUP_DIR}/$fileName"

        // dd ... & then poll the growing file size for live progress. Progress
        // is tracked from 0 to the known partition size; overshoot is clamped.
        val script = sh("""
            mkdir -p ${Fmt.shellQuote(Paths.BACKUP_DIR)} || { echo "FAILED:无法创建备份目录"; exit 1; }
            rm -f ${Fmt.shellQuote(dest)}
            dd if=${Fmt.shellQuote(partition.path)} of=${Fmt.shellQuote(dest)} bs=4194304 2>/dev/null &
            pid=${'$'}!
            while kill -0 ${'$'}pid 2>/dev/null; do
              sz=${'$'}(stat -c %s ${Fmt.shellQuote(dest)} 2>/dev/null || echo 0)
              echo "PROGRESS ${'$'}sz"
              sleep 0
            done
            wait ${'$'}pid || { rm -f ${Fmt.shellQuote(dest)}; echo "FAILED:读取分区或写入备份失败"; exit 1; }
            sz=${'$'}(stat -c %s ${Fmt.shellQuote(dest)} 2>/dev/null || echo 0)
            echo "PROGRESS ${'$'}sz"
            echo "SIZE ${'$'}sz"
            sha256sum ${Fmt.shellQuote(dest)} 2>/dev/null
            echo "OK"
            """)

        // These are written from the line callback and read once exec returns.
        var lastSize = 0L
        var sha = ""
        var err: String? = null
        var ok = false
        // The callback runs for each output line as it arrives, which is what makes progress live;
        // the run is cut off after 30 minutes.
        val r = RootShell.exec(script, timeoutMs = 30 * 60_000L) { line ->
            when {
                line.startsWith("PROGRESS ") -> {
                    lastSize = line.removePrefix("PROGRESS ").trim().toLongOrNull() ?: lastSize
                    // The fraction is clamped to 0..1. For example, 50 MiB copied of a 100 MiB
                    // partition reports 0.5.
                    onProgress((lastSize.toFloat() / partition.size).coerceIn(0f, 1f), Fmt.bytes(lastSize))
                }
                line.startsWith("FAILED:") -> err = line.removePrefix("FAILED:").trim()
                line == "OK" -> ok = true
                // sha256sum prints the hash followed by the file name, so a line starting with 64
                // lowercase hex characters is taken as the hash.
                line.length >= 64 && line.substring(0, 64).all { it.isDigit() || it in 'a'..'f' } -> sha = line.substring(0, 64)
            }
        }
        when {
            r.timedOut -> ShellOutcome(ok = false, message = "备份超时")
            // Success needs OK and no FAILED line; the hash goes back in message, and the image
            // path in path.
            ok && err == null -> ShellOutcome(ok = true, message = if (sha.isBlank()) "" else sha, path = dest)
            else -> ShellOutcome(ok = false, message = err ?: r.out.takeLast(400).ifBlank { "" })
        }
    }

    /** Stream an image into a partition in 4 MiB chunks. */
    suspend fun flash(
        partition: Partition,
        imagePath: String,
        imageSize: Long,
        onProgress: (Float, String) -> Unit,
    ): ShellOutcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext ShellOutcome(ok = false)
        if (imageSize <= 0) return@withContext ShellOutcome(ok = false, message = "镜像文件为空")
        // A partition size of 0 means it is unknown, so the image is written without this check.
        if (partition.size > 0 && partition.size < imageSize) {
            return@withContext ShellOutcome(ok = false, message = "镜像大于分区，已取消写入")
        }

        // Number of 4 MiB chunks, rounded up.
        val chunks = (imageSize + (4L * 1024 * 1024) - 1) / (4L * 1024 * 1024)
        // Copies one 4 MiB block per dd call, using the same index for skip and seek so each block
        // lands at its offset. The first failing dd stops the loop before OK is printed.
        val script = sh("""
            bs=4194304
            total=$imageSize
            n=$chunks
            i=0
            while [ ${'$'}i -lt ${'$'}n ]; do
              dd if=${Fmt.shellQuote(imagePath)} of=${Fmt.shellQuote(partition.path)} bs=${'$'}bs skip=${'$'}i seek=${'$'}i count=1 2>/dev/null \
                || { echo "FAILED:写入失败，分区可能只读或镜像损坏"; exit 1; }
              i=${'$'}((i + 1))
              echo "PROGRESS ${'$'}((i * bs))"
            done
            sync
            echo "OK"
            """)

        var lastWritten = 0L
        var err: String? = null
        var ok = false
        val r = RootShell.exec(script, timeoutMs = 20 * 60_000L) { line ->
            when {
                line.startsWith("PROGRESS ") -> {
                    lastWritten = line.removePrefix("PROGRESS ").trim().toLongOrNull() ?: lastWritten
                    // The last PROGRESS can exceed imageSize, because it counts whole blocks. A 10
                    // MiB image gives 3 chunks and a final report of 12 MiB, which the clamp turns
                    // into 1.0.
                    onProgress((lastWritten.toFloat() / imageSize).coerceIn(0f, 1f), Fmt.bytes(lastWritten))
                }
                line.startsWith("FAILED:") -> err = line.removePrefix("FAILED:").trim()
                line == "OK" -> ok = true
            }
        }
        when {
            r.timedOut -> ShellOutcome(ok = false, message = "写入超时")
            // A FAILED line is checked before the OK flag, so an explicit error message takes
            // precedence over the raw output tail.
            err != null -> ShellOutcome(ok = false, message = err!!)
            !ok -> ShellOutcome(ok = false, message = r.out.takeLast(400).ifBlank { "" })
            else -> ShellOutcome(ok = true, message = "")
        }
    }

    /** List saved backup images. */
    suspend fun listBackups(): List<BackupFile> = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext emptyList()
        // Prints path|bytes|mtime-in-seconds for each .img in the backup directory; a missing
        // directory exits cleanly with no lines.
        val script = sh("""
            d=${Fmt.shellQuote(Paths.BACKUP_DIR)}
            [ -d "${'$'}d" ] || exit 0
            for f in "${'$'}d"/*.img; do
              [ -e "${'$'}f" ] || continue
              stat -c '%n|%s|%Y' "${'$'}f" 2>/dev/null
            done
            """)
        val r = RootShell.exec(script, timeoutMs = 30_000)
        // Lines that don't split into exactly three fields, including paths containing '|', are
        // skipped.
        r.out.lineSequence().mapNotNull { ln ->
            val p = ln.split('|')
            if (p.size != 3) return@mapNotNull null
            val path = p[0]
            val size = p[1].toLongOrNull() ?: 0L
            val mtimeS = p[2].toLongOrNull() ?: 0L
            // Results are sorted by each BackupFile's time, largest first.
            if (path.isBlank()) null else BackupFile(path, size, mtimeS)
        }.sortedByDescending { it.time }.toList()
    }

    /** Delete one backup image. */
    suspend fun deleteBackup(path: String): ShellOutcome = withContext(Dispatchers.IO) {
        // rm -f also reports success when the file is already gone.
        val r = RootShell.exec("rm -f ${Fmt.shellQuote(path)}", timeoutMs = 20_000)
        ShellOutcome(ok = r.ok, message = if (r.ok) "" else r.out.takeLast(200))
    }

    /** Compute sha256 for a file already on disk (used to verify a backup). */
    suspend fun sha256(path: String): String = withContext(Dispatchers.IO) {
        // Keeps only the text before the first space, which is the hash; if the command prints
        // nothing, the result is an empty string.
        RootShell.exec("sha256sum ${Fmt.shellQuote(path)} 2>/dev/null", timeoutMs = 60_000)
            .out.substringBefore(' ').trim()
    }
}
