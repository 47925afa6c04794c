/*
 * Checks and installs full A/B OTA packages through update_engine_client, run as root via
 * RootShell. status gathers system properties, the slot, the client's path, battery level and free
 * space. inspect validates a chosen file; for a zip it reads the ZIP central directory with the
 * private ZipReader to locate the stored payload.bin's byte range, the payload_properties.txt
 * lines and the metadata. apply passes that offset, size and header text to the client, which
 * reads the payload straight from the package without extracting it. cancel and resetStatus send
 * control commands to the same client.
 */
package com.fentero.toolbox.core

import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A/B 整包 OTA 刷入
 */
object OtaRepo {
    /**
     * Snapshot built by status; battery is -1 when the capacity file can't be read, and slot is
     * empty when no slot suffix was reported.
     */
    data class OtaStatus(
        val abDevice: Boolean,
        val slot: String,
        val updater: String?,
        val buildId: String,
        val incremental: String,
        val device: String,
        val android: String,
        val verifiedBoot: String,
        val battery: Int,
        val freeBytes: Long,
    ) {
        /**
         * Keeps only the file name of the client path, or a fixed label when no client was found.
         */
        val updaterName get() = updater?.substringAfterLast('/') ?: "未找到"
        /**
         * A blank slot suffix is shown as an A-only device.
         */
        val slotLabel get() = slot.ifBlank { "A-only" }
    }

    /**
     * Result of inspect that apply consumes: payloadOffset and payloadSize locate the raw payload
     * bytes inside the file at path, and headers holds the KEY=VALUE lines passed to the client.
     */
    data class OtaPackageInfo(
        val path: String,
        val displayName: String,
        val size: Long,
        val payloadOffset: Long,
        val payloadSize: Long,
        val headers: List<String>,
        val preDevice: String?,
        val postBuild: String?,
        val powerwash: Boolean,
        val warnings: List<String>,
    )

    /**
     * inspect always sets exactly one of info or error.
     */
    data class InspectResult(val info: OtaPackageInfo? = null, val error: String? = null)

    /**
     * Runs one root shell script that prints each value on a tagged line, then parses the tags
     * back; each tag is matched independently, so a missing or blank value keeps its default.
     */
    suspend fun status(): OtaStatus = withContext(Dispatchers.IO) {
        val cmd = """
            echo "AB:$(getprop ro.build.ab_update)"
            echo "SLOT:$(getprop ro.boot.slot_suffix)"
            echo "UPDATER:$(command -v update_engine_client 2>/dev/null || echo none)"
            echo "BUILD:$(getprop ro.build.display.id)"
            echo "INCR:$(getprop ro.build.version.incremental)"
            echo "DEVICE:$(getprop ro.product.device)"
            echo "ANDROID:$(getprop ro.build.version.release)"
            echo "BOOT:$(getprop ro.boot.verifiedbootstate)"
        """.trimIndent()
        var ab = false
        var slot = ""
        var updater: String? = null
        var buildId = "-"
        var incremental = "-"
        /**
         * Device and Android version start from the app's own Build values in case the shell
         * output lacks them.
         */
        var device = Build.DEVICE ?: "-"
        var android = Build.VERSION.RELEASE ?: "-"
        var boot = "-"
        for (line in RootShell.exec(cmd, timeoutMs = 20_000).out.lineSequence()) {
            // Takes everything after the first colon, so values containing colons survive; a line
            // with no colon yields an empty string.
            val v = line.substringAfter(':', "").trim()
            when {
                line.startsWith("AB:") -> ab = v.equals("true", true)
                line.startsWith("SLOT:") -> slot = v
                // The script prints none when command -v finds nothing, which leaves updater null.
                line.startsWith("UPDATER:") -> if (v.isNotBlank() && v != "none") updater = v
                line.startsWith("BUILD:") -> if (v.isNotBlank()) buildId = v
                line.startsWith("INCR:") -> if (v.isNotBlank()) incremental = v
                line.startsWith("DEVICE:") -> if (v.isNotBlank()) device = v
                line.startsWith("ANDROID:") -> if (v.isNotBlank()) android = v
                line.startsWith("BOOT:") -> if (v.isNotBlank()) boot = v
            }
        }
        /**
         * A non-empty slot suffix marks the device as A/B even if ro.build.ab_update wasn't true.
         */
        if (slot.isNotBlank()) ab = true
        OtaStatus(
            abDevice = ab,
            slot = slot,
            updater = updater,
            buildId = buildId,
            incremental = incremental,
            device = device,
            android = android,
            verifiedBoot = boot,
            battery = readBatteryLevel(),
            freeBytes = StatFs(Environment.getDataDirectory().absolutePath).availableBytes,
        )
    }

    /**
     * Any failure, including a missing file or non-numeric content, gives -1.
     */
    private fun readBatteryLevel(): Int = try {
        File("/sys/class/power_supply/battery/capacity").readText().trim().toInt()
    } catch (_: Throwable) {
        -1
    }

    /** 校验 OTA 包并读取关键信息。只读取中央目录和小配置文件，不解压 payload.bin */
    suspend fun inspect(file: File, displayName: String): InspectResult = withContext(Dispatchers.IO) {
        // Any exception from reading or parsing, including ZipReader's messages, becomes an
        // InspectResult error instead of propagating.
        try {
            val size = file.length()
            if (size <= 0L) return@withContext InspectResult(error = "文件为空")
            // A file counts as a zip if its name ends in .zip or its first bytes are a local file
            // header; only otherwise is the .bin branch tried.
            if (!displayName.endsWith(".zip", true) && !isZip(file)) {
                return@withContext if (displayName.endsWith(".bin", true)) {
                    // A bare payload starts at offset 0 and spans the whole file, with no headers
                    // to pass.
                    InspectResult(OtaPackageInfo(
                        path = file.absolutePath,
                        displayName = displayName,
                        size = size,
                        payloadOffset = 0L,
                        payloadSize = size,
                        headers = emptyList(),
                        preDevice = null,
                        postBuild = null,
                        powerwash = false,
                        warnings = listOf("直接使用 payload.bin，缺少 payload_properties.txt，部分机型可能校验失败"),
                    ))
                } else {
                    InspectResult(error = "请选择 OTA 压缩包（.zip）或 payload.bin")
                }
            }
            // ZipReader parses the central directory in its constructor, so a corrupt or non-zip
            // file throws here and lands in the catch below.
            ZipReader(file).use { zip ->
                val payload = zip.entry("payload.bin")
                    ?: return@withContext InspectResult(error = "压缩包内没有 payload.bin，可能不是完整 OTA 包")
                // Method 0 means stored; the client reads payload bytes at a raw offset, which
                // only works when they are not compressed.
                if (payload.method != 0) {
                    return@withContext InspectResult(error = "payload.bin 是压缩存储的，暂不支持；请使用官方完整 OTA 包")
                }
                if (payload.compressedSize <= 0L) return@withContext InspectResult(error = "payload.bin 大小为 0")
                // Reads at most 256 KiB and keeps trimmed lines containing '='; a missing or
                // oversized entry yields an empty list.
                val props = zip.readText("payload_properties.txt", 256 * 1024L)
                    ?.lineSequence()
                    ?.map { it.trim() }
                    ?.filter { it.contains('=') }
                    ?.toList()
                    ?: emptyList()
                // Lines whose '=' is absent or first are skipped, and with duplicate keys the last
                // one wins through toMap.
                val metadata = zip.readText("META-INF/com/android/metadata", 512 * 1024L)
                    ?.lineSequence()
                    ?.mapNotNull { line ->
                        val eq = line.indexOf('=')
                        if (eq > 0) line.substring(0, eq).trim() to line.substring(eq + 1).trim() else null
                    }
                    ?.toMap()
                    ?: emptyMap()
                // Keeps only the text before the first colon, so a value like a:b gives a.
                val preDevice = metadata["pre-device"]?.substringBefore(':')
                val postBuild = metadata["post-build"]
                // Ignores spaces and case, so powerwash = 1 also matches.
                val powerwash = props.any { it.replace(" ", "").uppercase().startsWith("POWERWASH=1") }
                val warnings = mutableListOf<String>()
                if (props.isEmpty()) warnings += "缺少 payload_properties.txt，升级可能无法校验"
                // A device mismatch only adds a warning; it does not reject the package.
                if (preDevice != null && !Build.DEVICE.equals(preDevice, true)) {
                    warnings += "OTA 目标设备为 $preDevice，本机为 ${Build.DEVICE}，不匹配的包不要刷"
                }
                if (powerwash) warnings += "该 OTA 标记了 POWERWASH，升级可能清空数据"
                // payloadOffset is the absolute file position where the stored payload bytes
                // begin, just after its local header.
                return@withContext InspectResult(OtaPackageInfo(
                    path = file.absolutePath,
                    displayName = displayName,
                    size = size,
                    payloadOffset = payload.dataOffset,
                    payloadSize = payload.compressedSize,
                    headers = props,
                    preDevice = preDevice,
                    postBuild = postBuild,
                    powerwash = powerwash,
                    warnings = warnings,
                ))
            }
        } catch (e: Exception) {
            InspectResult(error = e.message ?: "解析 OTA 包失败")
        }
    }

    /**
     * Builds one client command line, streams its output to onLine and reports progress parsed
     * from percentages; the outcome checks timeout, then the UPDATED_NEED_REBOOT marker, then exit
     * status.
     */
    suspend fun apply(
        pkg: OtaPackageInfo,
        updater: String,
        onProgress: (Float, String) -> Unit,
        onLine: (String) -> Unit,
    ): ShellOutcome = withContext(Dispatchers.IO) {
        // Header lines are joined with newlines into one shell-quoted argument; with no headers
        // the flag is omitted.
        val headerArg = if (pkg.headers.isEmpty()) "" else " --headers=${Fmt.shellQuote(pkg.headers.joinToString("\n"))}"
        val cmd = buildString {
            append(updater)
            // The payload URI names the whole package; offset and size tell the client which byte
            // range is the payload.
            append(" --payload=").append(Fmt.shellQuote("file://${pkg.path}"))
            append(" --offset=").append(pkg.payloadOffset)
            append(" --size=").append(pkg.payloadSize)
            append(headerArg)
            // --follow keeps the command attached until the update ends, and 2>&1 merges stderr so
            // its messages reach onLine and the failure text.
            append(" --update --follow 2>&1")
        }
        // Starts below zero so the first parsed percentage, even 0%, is reported.
        var lastProgress = -1f
        // The limit is 3 * 60 * 60_000 ms, three hours.
        val result = RootShell.exec(cmd, timeoutMs = 3 * 60 * 60_000L) { line ->
            onLine(line)
            // Takes the first number followed by %, e.g. progress 45.5% gives 45.5.
            val value = percentRegex.find(line)?.groupValues?.getOrNull(1)?.toFloatOrNull()
            if (value != null) {
                // e.g. 45.5 becomes 0.455; values above 100 clamp to 1.
                val p = (value / 100f).coerceIn(0f, 1f)
                // Only strictly rising progress is forwarded, so repeated or backward values are
                // dropped; the message is cut to 120 characters.
                if (p > lastProgress) {
                    lastProgress = p
                    onProgress(p, line.trim().take(120))
                }
            }
        }
        // The trimmed output is searched for the reboot marker and, on failure, its last 900
        // characters become the message.
        val tail = result.out.trim()
        when {
            result.timedOut -> ShellOutcome(false, "升级超时")
            // Checked before the exit status, so the marker counts as success even if the command
            // exited nonzero.
            tail.contains("UPDATED_NEED_REBOOT") -> ShellOutcome(true, "OTA 已写入备用槽位，重启后生效")
            result.ok -> ShellOutcome(true, "升级完成，重启后生效")
            else -> ShellOutcome(false, tail.takeLast(900).ifBlank { "update_engine 执行失败" })
        }
    }

    /**
     * The last 300 characters of output become the message, or a fixed text when there was none.
     */
    suspend fun cancel(updater: String): ShellOutcome = withContext(Dispatchers.IO) {
        val result = RootShell.exec("$updater --cancel 2>&1", timeoutMs = 20_000)
        ShellOutcome(result.ok, result.out.trim().takeLast(300).ifBlank { "已发送取消指令" })
    }

    /**
     * Same pattern as cancel, with --reset_status.
     */
    suspend fun resetStatus(updater: String): ShellOutcome = withContext(Dispatchers.IO) {
        val result = RootShell.exec("$updater --reset_status 2>&1", timeoutMs = 20_000)
        ShellOutcome(result.ok, result.out.trim().takeLast(300).ifBlank { "已重置更新状态" })
    }

    /**
     * Captures an integer or decimal number followed by optional whitespace and a percent sign.
     */
    private val percentRegex = Regex("""(\d+(?:\.\d+)?)\s*%""")

    /**
     * Compares the first four bytes with P, K, 3, 4; short or unreadable files return false.
     */
    private fun isZip(file: File): Boolean = try {
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 4) return false
            val b = ByteArray(4)
            raf.readFully(b)
            b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() &&
                b[2] == 3.toByte() && b[3] == 4.toByte()
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * localHeaderOffset points at the entry's local header; dataOffset is where its bytes start,
     * after that header's name and extra field.
     */
    private data class ZipEntryMeta(
        val name: String,
        val method: Int,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val localHeaderOffset: Long,
        val dataOffset: Long,
    )

    /**
     * Opens the file once and indexes every entry at construction; callers must close it, which
     * use in inspect does.
     */
    private class ZipReader(private val file: File) : AutoCloseable {
        private val raf = RandomAccessFile(file, "r")
        private val entries: Map<String, ZipEntryMeta> =
            try { parseEntries() } catch (e: Exception) { raf.close(); throw e }

        fun entry(name: String): ZipEntryMeta? = entries[name]

        /**
         * Returns null for a missing, empty or over-limit entry; limit caps both the stored size
         * and the inflated output.
         */
        fun readText(name: String, limit: Long): String? {
            val meta = entries[name] ?: return null
            if (meta.compressedSize <= 0L || meta.compressedSize > limit) return null
            val raw = readBytes(meta.dataOffset, meta.compressedSize.toInt())
            // Any non-stored entry is treated as raw deflate
            val bytes = if (meta.method == 0) {
                raw
            } else {
                // true selects raw deflate with no zlib wrapper, as ZIP stores deflated data.
                val inflater = Inflater(true)
                try {
                    val out = ByteArrayOutputStream()
                    InflaterInputStream(ByteArrayInputStream(raw), inflater).use { input ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Returns null as soon as inflated output would exceed limit, so a
                            // small entry can't expand without bound.
                            if (out.size().toLong() + n > limit) return null
                            out.write(buf, 0, n)
                        }
                    }
                    out.toByteArray()
                } finally {
                    // end releases the Inflater's native memory whether inflation finished, bailed
                    // out or threw.
                    inflater.end()
                }
            }
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * Scans backward for the end-of-central-directory record, reads entry count and directory
         * offset, switching to ZIP64 fields when they are saturated, then walks each central
         * record into a name-to-meta map.
         */
        private fun parseEntries(): Map<String, ZipEntryMeta> {
            val len = raf.length()
            // The record is 22 bytes plus a comment of at most 65535 bytes, so the last 66 KiB
            // always hold it.
            val search = minOf(len, 66L * 1024)
            val tailStart = len - search
            val tail = readBytes(tailStart, search.toInt())
            var eocd = -1
            // Starts at the last position where a full 22-byte record fits, so the match nearest
            // the end wins.
            var i = tail.size - 22
            while (i >= 0) {
                if (tail[i] == 0x50.toByte() && tail[i + 1] == 0x4b.toByte() &&
                    tail[i + 2] == 0x05.toByte() && tail[i + 3] == 0x06.toByte()
                ) {
                    eocd = i
                    break
                }
                i--
            }
            if (eocd < 0) throw IllegalStateException("不是有效的 ZIP 文件")
            // Absolute file offset of the end-of-central-directory record
            val eocdAt = tailStart + eocd

            // Total count of entries at +10 and directory offset at +16, both
            // little-endian.
            var entryCount = readU16(eocdAt + 10).toLong()
            var centralOffset = readU32(eocdAt + 16)
            // All-ones values mean the real numbers are in the ZIP64 record; its locator sits 20
            // bytes before the EOCD and stores that record's offset at +8.
            if (entryCount == 0xffffL || centralOffset == 0xffffffffL) {
                val locatorAt = eocdAt - 20
                if (locatorAt >= 0 && readU32(locatorAt) == 0x07064b50L) {
                    val zip64At = readU64(locatorAt + 8)
                    // The ZIP64 record holds the entry count at +32 and directory offset at +48;
                    // without it a saturated count of 65535 fails the 20,000 check below.
                    if (readU32(zip64At) == 0x06064b50L) {
                        entryCount = readU64(zip64At + 32)
                        centralOffset = readU64(zip64At + 48)
                    }
                }
            }
            // The upper bound also keeps the toInt conversion below in range.
            if (entryCount <= 0L || entryCount > 20_000L) throw IllegalStateException("ZIP 条目数量异常")

            val result = LinkedHashMap<String, ZipEntryMeta>()
            var pos = centralOffset
            repeat(entryCount.toInt()) {
                // A central header has 46 fixed bytes and must start with its signature;
                // return@repeat skips only this iteration.
                if (pos + 46 > len || readU32(pos) != 0x02014b50L) return@repeat
                // Method at +10, sizes at +20 and +24, name, extra and comment lengths at +28,
                // +30, +32, local header offset at +42.
                val method = readU16(pos + 10)
                var compressed = readU32(pos + 20)
                var uncompressed = readU32(pos + 24)
                val nameLen = readU16(pos + 28)
                val extraLen = readU16(pos + 30)
                val commentLen = readU16(pos + 32)
                var localOffset = readU32(pos + 42)
                val name = String(readBytes(pos + 46, nameLen), Charsets.UTF_8)
                // Only fields saturated at 0xffffffff are replaced from the ZIP64 extra field.
                if (compressed == 0xffffffffL || uncompressed == 0xffffffffL || localOffset == 0xffffffffL) {
                    var extraPos = pos + 46 + nameLen
                    val extraEnd = extraPos + extraLen
                    // Walks extra blocks of id, size and data until the ZIP64 block with id 1.
                    while (extraPos + 4 <= extraEnd) {
                        val id = readU16(extraPos)
                        val size = readU16(extraPos + 2)
                        var fieldPos = extraPos + 4
                        // The block lists only saturated values, in the order uncompressed,
                        // compressed, local offset, so fieldPos advances only past fields present.
                        if (id == 0x0001) {
                            if (uncompressed == 0xffffffffL) {
                                uncompressed = readU64(fieldPos)
                                fieldPos += 8
                            }
                            if (compressed == 0xffffffffL) {
                                compressed = readU64(fieldPos)
                                fieldPos += 8
                            }
                            if (localOffset == 0xffffffffL) localOffset = readU64(fieldPos)
                            break
                        }
                        extraPos += 4 + size
                    }
                }
                // An entry whose local header can't be located is left out instead of failing the
                // whole parse.
                val dataOffset = runCatching { readDataOffset(localOffset) }.getOrDefault(-1L)
                if (dataOffset >= 0L) {
                    result[name] = ZipEntryMeta(name, method, compressed, uncompressed, localOffset, dataOffset)
                }
                // The next record follows the variable-length name, extra and comment fields.
                pos += 46 + nameLen + extraLen + commentLen
            }
            if (result.isEmpty()) throw IllegalStateException("ZIP 目录为空")
            return result
        }

        /**
         * Uses the local header's own name and extra lengths at +26 and +28, which can differ from
         * the central ones: offset 100 with lengths 11 and 20 gives 161.
         */
        private fun readDataOffset(localOffset: Long): Long {
            if (localOffset < 0L || localOffset + 30 > raf.length()) return -1L
            if (readU32(localOffset) != 0x04034b50L) return -1L
            val nameLen = readU16(localOffset + 26)
            val extraLen = readU16(localOffset + 28)
            return localOffset + 30 + nameLen + extraLen
        }

        private fun readBytes(offset: Long, len: Int): ByteArray {
            // Every read is bounds-checked against the file length; an out-of-range read throws,
            // which inspect reports as an error.
            if (len < 0 || offset < 0 || offset + len > raf.length()) throw IllegalStateException("ZIP 读取越界")
            val bytes = ByteArray(len)
            raf.seek(offset)
            raf.readFully(bytes)
            return bytes
        }

        /**
         * Little-endian: low byte first.
         */
        private fun readU16(offset: Long): Int {
            val b = readBytes(offset, 2)
            return (b[0].toInt() and 0xff) or ((b[1].toInt() and 0xff) shl 8)
        }

        private fun readU32(offset: Long): Long {
            val b = readBytes(offset, 4)
            return (b[0].toLong() and 0xff) or
                ((b[1].toLong() and 0xff) shl 8) or
                ((b[2].toLong() and 0xff) shl 16) or
                ((b[3].toLong() and 0xff) shl 24)
        }

        /**
         * Low 32 bits first, then the high 32 bits shifted up.
         */
        private fun readU64(offset: Long): Long = readU32(offset) or (readU32(offset + 4) shl 32)

        /**
         * Close failures are ignored.
         */
        override fun close() {
            runCatching { raf.close() }
        }
    }
}
