/*
 * Detects an archive's format from its leading bytes and extracts zip, tar or gzip-compressed tar
 * contents into a directory on the IO dispatcher. extract picks the format through typeOf, then
 * streams entries through extractZip or extractTar. Both of these pass every entry name through
 * safeResolve before writing. Progress is decompressed bytes written divided by the archive's size
 * on disk, so it is clamped to 0..1. Failures come back as an Outcome rather than as exceptions.
 */
package com.fentero.toolbox.core

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * 通用压缩包解压：把 zip / tar / tar.gz / .tar.md5 解到指定目录，并回报进度。
 */
object ArchiveRepo {

    /**
     * dir is filled only on success, with the absolute path of the destination.
     */
    data class Outcome(val ok: Boolean, val message: String, val dir: String? = null)

    fun typeOf(file: File): String? {
        /**
         * Any read error yields null, the same as an unrecognised format. A file shorter than 512
         * bytes leaves the rest of head zeroed.
         */
        return runCatching {
            val head = ByteArray(512)
            file.inputStream().use { it.read(head) }
            when {
                // 0x50 0x4B is the zip signature and 0x1F 0x8B the gzip signature, which is taken
                // to wrap a tar.
                head[0] == 0x50.toByte() && head[1] == 0x4B.toByte() -> "zip"
                head[0] == 0x1F.toByte() && head[1] == 0x8B.toByte() -> "tar.gz"
                // ustar 魔数在 tar 第 257 字节
                String(head, 257, 5) == "ustar" -> "tar"
                // The .tar.md5 suffix is matched case-insensitively, and only after no magic bytes
                // matched.
                file.name.endsWith(".tar.md5", true) -> "tar"
                else -> null
            }
        }.getOrNull()
    }

    suspend fun extract(archive: File, destDir: File, onProgress: (Float, String) -> Unit): Outcome =
        withContext(Dispatchers.IO) {
            // An unknown format returns before destDir is created.
            val kind = typeOf(archive) ?: return@withContext Outcome(
                false, "不支持的压缩包格式（支持 zip / tar / tar.gz / tgz / tar.md5）"
            )
            destDir.mkdirs()
            // Clamping to 1 avoids division by zero for an empty archive.
            val total = archive.length().coerceAtLeast(1)
            try {
                when (kind) {
                    "zip" -> extractZip(archive, destDir, total, onProgress)
                    else -> extractTar(archive, destDir, total, onProgress, kind == "tar.gz")
                }
                Outcome(true, "解压完成", destDir.absolutePath)
            } catch (e: Exception) {
                // Any exception from either extractor becomes a failed Outcome, falling back to a
                // generic message when it has none.
                Outcome(false, e.message ?: "解压失败")
            }
        }

    /**
     * 把条目名解析到 destDir 下；名字为空、含 ".." 或解析后逃出目标目录时返回 null。
     */
    @Throws(IOException::class)
    private fun safeResolve(destDir: File, name: String): File? {
        val relative = name.replace('\\', '/').trimStart('/')
        // Names that are empty after trimming leading slashes, or that contain "..", are skipped.
        if (relative.isBlank() || relative.contains("..")) return null
        val target = File(destDir, relative)
        // Comparing canonical paths also resolves symlinks already present under destDir.
        return if (target.canonicalPath.startsWith(destDir.canonicalPath)) target else null
    }

    @Throws(IOException::class)
    private fun extractZip(archive: File, destDir: File, total: Long, onProgress: (Float, String) -> Unit) {
        ZipInputStream(BufferedInputStream(archive.inputStream())).use { zip ->
            var entry: ZipEntry? = zip.nextEntry
            var done = 0L
            while (entry != null) {
                // Entries that safeResolve rejects are skipped silently and do not count toward
                // progress.
                val target = safeResolve(destDir, entry.name)
                if (target == null) {
                    entry = zip.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(1 shl 20)
                        var n: Int
                        while (zip.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n
                            // done counts uncompressed bytes, so the ratio can exceed 1: a 10 MB
                            // zip holding 25 MB of data gives 2.5, which is clamped to 1. The
                            // label is the last 80 characters of the entry name.
                            onProgress((done.toFloat() / total).coerceIn(0f, 1f), entry.name.takeLast(80))
                        }
                    }
                }
                // Closing the entry before calling nextEntry advances the stream past any unread
                // data.
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
    }

    @Throws(IOException::class)
    private fun extractTar(archive: File, destDir: File, total: Long, onProgress: (Float, String) -> Unit, gzip: Boolean) {
        val base = BufferedInputStream(archive.inputStream())
        val stream = if (gzip) {
            try { GzipCompressorInputStream(base, true) } catch (e: IOException) { base.close(); throw e }
        } else base
        TarArchiveInputStream(stream).use { tar ->
            var entry: TarArchiveEntry? = tar.nextEntry
            var done = 0L
            while (entry != null) {
                // Symbolic and hard link entries are never extracted.
                if (entry.isSymbolicLink || entry.isLink) { entry = tar.nextEntry; continue }
                val target = safeResolve(destDir, entry.name)
                if (target == null) { entry = tar.nextEntry; continue }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(1 shl 20)
                        var n: Int
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while (tar.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); done += n
                            onProgress((done.toFloat() / total).coerceIn(0f, 1f), entry.name.takeLast(80))
                        }
                    }
                }
                entry = tar.nextEntry
            }
        }
    }
}
