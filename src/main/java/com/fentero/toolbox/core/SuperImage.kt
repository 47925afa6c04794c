/*
 * Splits Android super images into per-partition raw images and converts between Android sparse
 * and raw images. Every reader goes through ImageSource, so the LP parsing code sees one logical
 * byte space whether the bytes come straight from the file (RawSource) or from a chunk index built
 * once in SparseSource's init. inspect checks the geometry and metadata header, reads the
 * partition, extent and group tables, and adds up extent sectors into byte sizes. extract calls
 * inspect first, then opens the file again. For each selected partition it re-reads the extents
 * through readExtents and streams the LINEAR ones from sector × 512. Each public call opens and
 * closes its own source, so no state is shared between calls.
 */
package com.fentero.toolbox.core

import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * super.img 分区拆解 —— 纯 Kotlin。
 *
 * super 镜像把多个逻辑分区放在一整个镜像里，格式和普通分区镜像不一样：
 *  1) 自己一套 LP 元数据，描述"哪个分区占了哪些磁盘扇区"；
 *  2) 还可能是 Android sparse（稀疏）打包的。
 * 这里把这两层都剥掉，逐分区拆出原始镜像。
 *
 * 稀疏镜像的逻辑空间按**硬盘**模拟：预扫一遍 chunk 建「逻辑偏移 → chunk」索引（二分查找），
 * 按 LP 扇区随机读；DONT_CARE 段不占文件空间，读出为零。
 *
 * ## 结构（LP + sparse 解析）
 *
 *  offset 0x1000  : LP geometry（magic 0x616c4467 = 'gDla' LE）
 *  offset 0x3000  : LP metadata header（magic 0x414c5030 = '0PLA' LE）
 *      tables：partitions / extents / groups。
 *      extent.target_data（扇区号）= 分区在磁盘上的起点，扇区 × 512 = 文件字节偏移。
 *  稀疏格式（Android sparse）：28 字节文件头 + chunk 列表（RAW / FILL / DONT_CARE）。
 */
object SuperImage {

    private const val GEOMETRY_MAGIC = 0x616c4467 // 'gDla' little-endian
    private const val HEADER_MAGIC = 0x414c5030   // '0PLA' little-endian
    private const val SPARSE_MAGIC = 0xed26ff3a.toInt() // '\x3a\xff\x26\xed' LE
    /**
     * inspect reads 52 bytes at the geometry offset and 256 bytes at the metadata offset, so an
     * image too short for either fails inside read.
     */
    private const val GEOMETRY_OFFSET = 0x1000L
    private const val METADATA_OFFSET = 0x3000L

    /** 一个分区，已经把它所有 extent 占的扇区累加成字节数。 */
    data class Part(val name: String, val size: Long, val group: String, val extents: Int)

    /** inspect 的结果。 */
    data class Info(
        val parts: List<Part>,
        val groups: List<String>,
        val metadataSlots: Int,
        val blockSize: Int,
        val sparse: Boolean,
    )

    /**
     * On failure, message holds the reason and dir stays null; on success, dir is the
     * destination's absolute path.
     */
    data class ExtractResult(val ok: Boolean, val message: String, val dir: String? = null)

    /** 读懂一遍 LP 元数据：有哪些分区、各多大、分区组、是不是稀疏镜像。 */
    fun inspect(file: File): Info {
        /**
         * use closes the source even when one of the error() checks below throws, which surfaces
         * as IllegalStateException rather than a result value.
         */
        val src = openSource(file)
        src.use {
            val geom = it.read(GEOMETRY_OFFSET, 52)
            if (le32(geom, 0) != GEOMETRY_MAGIC) error("不是 super.img（找不到 LP geometry），文件可能是普通分区镜像")
            val metadataMaxSize = le32(geom, 40)
            val metadataSlots = le32(geom, 44)
            val blockSize = le32(geom, 48)
            // The upper bound is 16 shl 20 = 16,777,216 bytes; zero or negative sizes are rejected
            // too.
            if (metadataMaxSize <= 0 || metadataMaxSize > (16 shl 20)) error("super 元数据大小异常")
            val header = it.read(METADATA_OFFSET, 256)
            if (le32(header, 0) != HEADER_MAGIC) error("super 元数据头无效")
            val headerSize = le32(header, 8)
            // The header was read as 256 bytes, so headerSize must fall in 80..256 for the
            // descriptor reads and the table base to stay meaningful.
            if (headerSize < 80 || headerSize >= 257) error("super 元数据头长度异常")

            // Each descriptor is three little-endian ints (offset, count, entry size); descriptor
            // rejects negatives, a zero entry size and counts above 4096.
            val partsD = descriptor(it, header, 80)
            val extentsD = descriptor(it, header, 92)
            val groupsD = descriptor(it, header, 104)

            // Table offsets are relative to the end of the header: headerSize 128 with a
            // partitions offset of 0 puts the table at 0x3000 + 128 = 0x3080.
            val base = METADATA_OFFSET + headerSize
            val partsB = it.read(base + partsD.offset, partsD.count * partsD.entrySize)
            val extentsB = it.read(base + extentsD.offset, extentsD.count * extentsD.entrySize)
            val groupsB = it.read(base + groupsD.offset, groupsD.count * groupsD.entrySize)

            // The position g in this list is the group index that partition entries refer to at
            // byte 48.
            val groupNames = (0 until groupsD.count).map { g -> readName(groupsB, g * groupsD.entrySize, 36) }
            val parts = ArrayList<Part>()
            for (i in 0 until partsD.count) {
                val p = i * partsD.entrySize
                // Name, first extent, extent count and group index span bytes 0..51 of an entry,
                // so an entry cut short in the buffer is skipped.
                if (p + 52 > partsB.size) continue
                val name = readName(partsB, p, 36)
                val firstExt = le32(partsB, p + 40)
                val extNum = le32(partsB, p + 44)
                val grp = le32(partsB, p + 48)
                var size = 0L
                for (e in 0 until extNum) {
                    // An extent's first 8 bytes are its sector count; an extent of 2048 sectors
                    // adds 2048 × 512 = 1,048,576 bytes to the size.
                    val ep = (firstExt + e) * extentsD.entrySize
                    if (ep + 24 > extentsB.size) continue
                    size += le64(extentsB, ep) * 512L
                }
                // A group index outside the group table gives an empty group name instead of
                // throwing.
                parts += Part(name, size, groupNames.getOrElse(grp) { "" }, extNum)
            }
            // Blank-named partitions are dropped, and group names are deduplicated; the sparse
            // flag comes from which source openSource chose.
            return Info(
                parts.filter { p -> p.name.isNotBlank() },
                groupNames.filter { g -> g.isNotBlank() }.distinct(),
                metadataSlots,
                blockSize,
                src is SparseSource,
            )
        }
    }

    /** 一个 extent：扇区数、类型（0 = LINEAR，其他按全零写出）、目标磁盘起始扇区。 */
    private data class Extent(val sectors: Long, val type: Int, val targetData: Long)

    /** 给一个分区名拿它全部 extent。 */
    private fun readExtents(src: ImageSource, partName: String): List<Extent> {
        // 读一次 geometry，镜像过短时在这里就报错
        src.read(GEOMETRY_OFFSET, 52)
        /**
         * Magic and size checks are not repeated here; extract runs inspect on the same file
         * before calling this.
         */
        val header = src.read(METADATA_OFFSET, 256)
        val headerSize = le32(header, 8)
        val partsD = descriptor(src, header, 80)
        val extentsD = descriptor(src, header, 92)

        val base = METADATA_OFFSET + headerSize
        val partsB = src.read(base + partsD.offset, partsD.count * partsD.entrySize)
        val extentsB = src.read(base + extentsD.offset, extentsD.count * extentsD.entrySize)

        for (i in 0 until partsD.count) {
            val p = i * partsD.entrySize
            // Unlike inspect, the scan stops at the first entry that does not fit in the buffer.
            if (p + 52 > partsB.size) break
            // The first entry whose name matches wins; later entries with the same name are never
            // reached.
            if (readName(partsB, p, 36) != partName) continue
            val firstExt = le32(partsB, p + 40)
            val extNum = le32(partsB, p + 44)
            return (0 until extNum).mapNotNull { e ->
                val ep = (firstExt + e) * extentsD.entrySize
                if (ep + 24 > extentsB.size) return@mapNotNull null
                // Extent layout: sector count at +0 (8 bytes), type at +8 (4 bytes), target sector
                // at +12 (8 bytes), hence the 24-byte bound above.
                val ext = Extent(le64(extentsB, ep), le32(extentsB, ep + 8), le64(extentsB, ep + 12))
                // A single bad extent aborts the whole extraction through error() rather than
                // being skipped.
                if (!validExtent(ext)) error("super 元数据表异常")
                ext
            }
        }
        /**
         * An unknown name yields no extents, so extract writes an empty file and then only the
         * setLength step can give it size.
         */
        return emptyList()
    }

    /** 扇区数和起始扇区换算成字节后不能为负或溢出。 */
    private fun validExtent(e: Extent): Boolean {
        // Capping sectors at Long.MAX_VALUE / 512 keeps sectors × 512 from overflowing a Long.
        val maxSectors = Long.MAX_VALUE / 512L
        if (e.sectors < 0 || e.sectors > maxSectors) return false
        // Only LINEAR extents are read from the image, so only they need a start that keeps start
        // + length within the same cap.
        if (e.type == 0 && (e.targetData < 0 || e.targetData > maxSectors - e.sectors)) return false
        return true
    }

    /**
     * 拆出多个分区。每个分区是 metadata 里记录的各个 extent（LINEAR 取磁盘数据，
     * 其他类型写全 0）按顺序拼起来的，写到 `{destDir}/{name}.img`。
     * 写完后若文件长度和分区声明的大小不一致，再用 setLength 调到分区大小。
     */
    fun extract(
        file: File,
        destDir: File,
        selected: Set<String> = emptySet(),
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): ExtractResult {
        // inspect validates the metadata and supplies sizes for progress; the file is then opened
        // a second time for copying.
        val info = inspect(file)
        // An empty selection means every partition; selected names that match no partition are
        // ignored.
        val targets = if (selected.isEmpty()) info.parts else info.parts.filter { it.name in selected }
        if (targets.isEmpty()) return ExtractResult(false, "没有选择分区")
        // The floor of 1 keeps the progress division defined when every target has size 0.
        val totalBytes = targets.sumOf { it.size }.coerceAtLeast(1L)

        return openSource(file).use { src ->
            destDir.mkdirs()
            var doneBytes = 0L
            for (p in targets) {
                // Characters outside letters, digits, dot, underscore and hyphen become
                // underscores, so "a/b" is written as "a_b.img".
                val fname = p.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
                val outFile = File(destDir, "$fname.img")
                val out = outFile.outputStream().buffered(1 shl 20)
                var writtenInPart = 0L
                out.use { ofs ->
                    for (e in readExtents(src, p.name)) {
                        val segBytes = e.sectors * 512L
                        when (e.type) {
                            0 -> {
                                // The target sector becomes a byte offset: sector 2048 starts at
                                // 1,048,576.
                                src.copyTo(e.targetData * 512L, segBytes, ofs)
                            }
                            else -> writeZeros(ofs, segBytes)
                        }
                        writtenInPart += segBytes
                        doneBytes += segBytes
                        // The fraction covers all selected partitions together, while the label
                        // shows bytes written for the current one.
                        onProgress((doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f),
                            "${p.name} · ${Fmt.bytes(writtenInPart)}")
                    }
                    ofs.flush()
                }
                // 长度和分区声明的大小对不上时一次 setLength 调整
                if (p.size > 0L && outFile.length() != p.size) {
                    RandomAccessFile(outFile, "rw").use { it.setLength(p.size) }
                }
                onProgress((doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f), p.name)
            }
            ExtractResult(true, "已拆出 ${targets.size} 个分区", destDir.absolutePath)
        }
    }

    // ── sparse → 原始镜像 ────────────────────────────────────

    /** 把镜像按逻辑内容解成原始镜像写到 [dest]。 */
    fun sparseToRaw(file: File, dest: File, onProgress: (Float, String) -> Unit = { _, _ -> }): Boolean {
        // An open failure and any later exception both become false; dest may then be left partly
        // written.
        val src = try { openSource(file) } catch (e: Exception) { return false }
        return try {
            src.use { s ->
                dest.parentFile?.mkdirs()
                dest.outputStream().buffered(1 shl 20).use { out ->
                    s.copyTo(0L, s.length, out, onProgress)
                }
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 把原始镜像打成 Android sparse，写入 [dest]。 */
    fun rawToSparse(file: File, dest: File, onProgress: (Float, String) -> Unit = { _, _ -> }): Boolean {
        // Every exception, including a failed open, is reported only as false.
        val raf = try { RandomAccessFile(file, "r") } catch (e: Exception) { return false }
        return try {
            raf.use { r ->
                val total = r.length()
                val blockSize = 4096
                // Block count rounds up: 10,000 bytes gives 3 blocks of 4096.
                val totalBlocks = ((total + blockSize - 1) / blockSize).toInt()
                // One RAW chunk per 1 MiB read, rounded up with a minimum of 1: 3 MiB plus 1 byte
                // gives 4 chunks.
                val chunks = ((total + (1L shl 20) - 1) / (1L shl 20)).toInt().coerceAtLeast(1)
                dest.parentFile?.mkdirs()
                dest.outputStream().buffered(1 shl 20).use { out ->
                    writeSparseHeader(out, blockSize, totalBlocks, chunks)
                    val buf = ByteArray(1 shl 20)
                    var pos = 0L
                    var left = total
                    // 至少写出一个 RAW chunk，和头里的 chunks ≥ 1 对应
                    do {
                        // With an empty input the single pass has n = 0, producing a RAW chunk of
                        // 0 blocks.
                        val n = minOf(buf.size.toLong(), left).toInt()
                        r.readFully(buf, 0, n)
                        // A short last piece is padded to whole blocks: n = 5000 gives 2 blocks
                        // and 8192 − 5000 = 3192 padding bytes.
                        val blocks = (n + blockSize - 1) / blockSize
                        writeLe16(out, 0xCAC1) // RAW
                        writeLe16(out, 0)
                        writeLe32(out, blocks)
                        // The chunk's total size is the 12-byte chunk header plus its padded data.
                        writeLe32(out, blocks * blockSize + 12)
                        out.write(buf, 0, n)
                        val pad = blocks * blockSize - n
                        if (pad > 0) out.write(ByteArray(pad))
                        pos += n
                        left -= n
                        onProgress((pos.toFloat() / total.coerceAtLeast(1L)).coerceIn(0f, 1f), Fmt.bytes(pos))
                    } while (left > 0)
                }
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /** 粗看一眼头部魔数，判断是不是 Android sparse 镜像。 */
    fun isSparse(file: File): Boolean {
        // Only the first 4 bytes are compared; a file that cannot be opened or read counts as not
        // sparse.
        val raf = try { RandomAccessFile(file, "r") } catch (e: Exception) { return false }
        return try {
            raf.use { r ->
                if (r.length() < 4) false
                else { val head = ByteArray(4).also { r.readFully(it) }; le32(head, 0) == SPARSE_MAGIC }
            }
        } catch (e: Exception) {
            false
        }
    }

    // ── 分区描述符 ────────────────────────────────────────────

    private data class Desc(val offset: Int, val count: Int, val entrySize: Int)

    /**
     * at is the byte position of the descriptor inside the header; src is not read here.
     */
    private fun descriptor(src: ImageSource, header: ByteArray, at: Int): Desc {
        val d = Desc(le32(header, at), le32(header, at + 4), le32(header, at + 8))
        if (d.offset < 0 || d.count < 0 || d.entrySize <= 0 || d.count > 4096) {
            error("super 元数据表异常")
        }
        return d
    }

    // ── 给「文件」或「稀疏源」读字节的小接口 ───────────────────

    private interface ImageSource : Closeable {
        /**
         * The logical size: the file length for raw images, block count × block size for sparse
         * ones.
         */
        val length: Long
        fun read(offset: Long, size: Int): ByteArray
        /** 从逻辑 offset 起把 size 个字节写到 out；onProgress 按 size 算进度。 */
        fun copyTo(offset: Long, size: Long, out: OutputStream, onProgress: ((Float, String) -> Unit)? = null)
    }

    private fun openSource(file: File): ImageSource =
        if (isSparse(file)) SparseSource(file) else RawSource(file)

    /** 原始镜像：按需读字节。 */
    private class RawSource(file: File) : ImageSource {
        private val raf = RandomAccessFile(file, "r")
        override val length: Long get() = raf.length()
        override fun read(offset: Long, size: Int): ByteArray {
            // Out-of-range requests throw instead of returning a short array.
            if (offset < 0 || size < 0 || offset + size > raf.length()) error("读取超出镜像范围")
            val buf = ByteArray(size)
            raf.seek(offset); raf.readFully(buf); return buf
        }
        override fun copyTo(offset: Long, size: Long, out: OutputStream,
                            onProgress: ((Float, String) -> Unit)?) {
            raf.seek(offset)
            val bufSize = 1 shl 20
            val buf = ByteArray(bufSize)
            var left = size
            var done = 0L
            while (left > 0) {
                // read may return fewer bytes than asked, so the loop continues; −1 means the file
                // ended before size bytes were copied.
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) error("镜像已截断，数据不完整")
                out.write(buf, 0, n)
                done += n; left -= n
                // Progress is relative to this call's size, not to the whole image.
                onProgress?.invoke((done.toFloat() / size.coerceAtLeast(1L)).coerceIn(0f, 1f),
                    Fmt.bytes(done))
            }
        }
        override fun close() = raf.close()
    }

    /**
     * 稀疏镜像里的一个 chunk 在逻辑空间中的位置。
     *
     * 读逻辑区间时按偏移二分定位所在 chunk：
     *   - 落在所有 chunk 之外 → 零
     *   - RAW → 从“逻辑落点减 logicalStart”开始 seek 物理 dataOffset 读
     *   - FILL → 按 4 字节填充值生成
     *   - DONT_CARE → 零
     */
    private data class Chunk(val logicalStart: Long, val size: Long, val type: Int,
                              val dataOffset: Long /* 仅 RAW 读取时用 */, val fill: Int /* 仅 FILL */)

    /**
     * init walks the chunk headers once and builds a list of chunks whose logical ranges follow
     * each other in order, which findChunk then searches.
     */
    private class SparseSource(file: File) : ImageSource {
        private val raf = RandomAccessFile(file, "r")
        private val blockSize: Int
        private val chunks = ArrayList<Chunk>()
        override val length: Long

        init {
            // A header that fails the checks below closes the file before the error leaves.
            try {
                raf.seek(0)
                val hdr = ByteArray(28).also { raf.readFully(it) }
                if (le32(hdr, 0) != SPARSE_MAGIC) error("不是稀疏镜像")
                // Header sizes come from the file, so the walk steps over any extra header bytes,
                // provided the sizes are at least 28 and 12.
                val fileHeaderSize = le16(hdr, 8)
                val chunkHeaderSize = le16(hdr, 10)
                blockSize = le32(hdr, 12)
                if (fileHeaderSize < 28 || chunkHeaderSize < 12 || blockSize <= 0 || blockSize % 4 != 0) {
                    error("稀疏镜像头无效")
                }
                // The block count is read as unsigned: 262,144 blocks × 4096 = 1 GiB of logical
                // space.
                length = (le32(hdr, 16).toLong() and 0xFFFFFFFFL) * blockSize

                var offset = fileHeaderSize.toLong()
                var pos = 0L
                // The walk ends when another chunk header no longer fits in the file.
                while (offset + chunkHeaderSize <= raf.length()) {
                    raf.seek(offset)
                    val ch = ByteArray(chunkHeaderSize).also { raf.readFully(it) }
                    val type = le16(ch, 0)
                    val blocks = le32(ch, 4).toLong() and 0xFFFFFFFFL
                    val total = le32(ch, 8).toLong() and 0xFFFFFFFFL
                    // A total smaller than the header could not move offset forward, so the walk
                    // stops and keeps the chunks found so far.
                    if (total < chunkHeaderSize) break
                    val data = blocks * blockSize
                    // A RAW chunk whose total cannot hold its data also ends the walk.
                    if (type == 0xCAC1 && total < chunkHeaderSize + data) break
                    // Other type values add no Chunk and do not advance pos, but offset still
                    // moves past them by total.
                    when (type) {
                        0xCAC1 -> { // RAW
                            chunks += Chunk(pos, data, type, offset + chunkHeaderSize, 0)
                            pos += data
                        }
                        0xCAC2 -> { // FILL
                            raf.seek(offset + chunkHeaderSize)
                            val fillVal = ByteArray(4).also { raf.readFully(it) }
                            // The fill value is read once here, so later reads of FILL chunks
                            // never touch the file.
                            chunks += Chunk(pos, data, type, offset + chunkHeaderSize, le32(fillVal, 0))
                            pos += data
                        }
                        0xCAC3 -> { // DONT_CARE
                            // 只占逻辑空间，读出为零
                            chunks += Chunk(pos, data, type, offset + chunkHeaderSize, 0)
                            pos += data
                        }
                    }
                    offset += total
                }
                // An image with no usable chunk fails here, and the catch below closes the file.
                if (chunks.isEmpty()) error("稀疏镜像没有数据块")
            } catch (e: Throwable) {
                raf.close(); throw e
            }
        }

        override fun read(offset: Long, size: Int): ByteArray {
            // Written as size > length − offset so that offset + size cannot overflow.
            if (offset < 0 || size < 0 || offset > length || size > length - offset) error("读取超出镜像范围")
            val out = ByteArray(size)
            var done = 0
            var cursor = offset
            while (done < size) {
                // Bytes past the last chunk stay zero in out.
                val idx = findChunk(cursor) ?: break  // 逻辑末尾 / 超出所有 chunk
                val ch = chunks[idx]
                val inner = cursor - ch.logicalStart
                // n stops at the chunk end: a chunk at 4096 of size 8192 read from 6000 has inner
                // 1904 and gives at most 6288 bytes before the next chunk.
                val n = minOf(ch.size - inner, (size - done).toLong()).toInt()
                when (ch.type) {
                    0xCAC1 -> { raf.seek(ch.dataOffset + inner); raf.readFully(out, done, n) }
                    0xCAC2 -> {
                        // Bytes are taken low byte first from the fill value.
                        val fill = ByteArray(4) { i ->
                            ((ch.fill ushr (i * 8)) and 0xFF).toByte()
                        }
                        for (i in 0 until n) out[done + i] = fill[i % 4]
                    }
                    else -> { /* DONT_CARE 已在 out 里是零 */ }
                }
                done += n
                cursor += n
            }
            return out
        }

        override fun copyTo(offset: Long, size: Long, out: OutputStream,
                            onProgress: ((Float, String) -> Unit)?) {
            if (offset < 0 || size < 0 || offset > length || size > length - offset) error("读取超出镜像范围")
            var left = size
            var done = 0L
            var cursor = offset
            while (left > 0) {
                val idx = findChunk(cursor)
                if (idx == null) {
                    // 超出所有 chunk 的部分按零写出
                    val n = minOf(left, 1L shl 20)
                    writeZeros(out, n)
                    left -= n; cursor += n; done += n
                } else {
                    val ch = chunks[idx]
                    val inner = cursor - ch.logicalStart
                    val n = minOf(left, ch.size - inner)
                    when (ch.type) {
                        0xCAC1 -> { // RAW：物理数据原样拷出
                            raf.seek(ch.dataOffset + inner)
                            val buf = ByteArray(1 shl 20)
                            var remaining = n
                            while (remaining > 0) {
                                // A short read just loops; −1 means the chunk's data runs past the
                                // end of the file.
                                val r = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                                if (r < 0) error("镜像已截断，数据不完整")
                                out.write(buf, 0, r); remaining -= r
                            }
                        }
                        0xCAC2 -> writeFill(out, n, ch.fill)
                        else -> writeZeros(out, n)
                    }
                    left -= n; cursor += n; done += n
                }
                onProgress?.invoke((done.toFloat() / size.coerceAtLeast(1L)).coerceIn(0f, 1f),
                    Fmt.bytes(done))
            }
        }

        /** 二分查找逻辑偏移 [pos] 落的 chunk；不在任何 chunk 内时返 null。 */
        private fun findChunk(pos: Long): Int? {
            // Binary search works because init appends chunks in increasing pos with no gaps; with
            // chunks [0,4096) and [4096,12288), pos 5000 moves lo to 1 and then returns 1.
            var lo = 0; var hi = chunks.size - 1
            while (lo <= hi) {
                val mid = (lo + hi) / 2
                val ch = chunks[mid]
                if (pos < ch.logicalStart) hi = mid - 1
                else if (pos < ch.logicalStart + ch.size) return mid
                else lo = mid + 1
            }
            return null
        }

        override fun close() = raf.close()
    }

    /** 写 N 个零字节到流。 */
    private fun writeZeros(out: OutputStream, n: Long) {
        // A zero or negative n writes nothing.
        val zeros = ByteArray(1 shl 16)
        var left = n
        while (left > 0) { val k = minOf(left, zeros.size.toLong()).toInt(); out.write(zeros, 0, k); left -= k }
    }

    /** 用 4 字节模式写 [n] 个字节，符合 FILL chunk 语义（fill_value LE 循环）。 */
    private fun writeFill(out: OutputStream, n: Long, fillLe: Int) {
        // The pattern is the fill value low byte first: 0x11223344 repeats as 44 33 22 11.
        val pattern = ByteArray(4) { i ->
            ((fillLe ushr (i * 8)) and 0xFF).toByte()
        }
        val buf = ByteArray(1 shl 16)
        // The buffer length is a multiple of 4, so each 64 KiB piece carries the pattern on
        // without a break.
        for (i in buf.indices) buf[i] = pattern[i % 4]
        var left = n
        while (left > 0) { val k = minOf(left, buf.size.toLong()).toInt(); out.write(buf, 0, k); left -= k }
    }

    // ── sparse 写入小助手 ─────────────────────────────────────

    private fun writeSparseHeader(out: OutputStream, blockSize: Int, totalBlocks: Int, chunks: Int) {
        // The fields add up to 4+2+2+2+2+4+4+4+4 = 28 bytes, matching the file header size written
        // here.
        writeLe32(out, SPARSE_MAGIC)
        writeLe16(out, 1); writeLe16(out, 0)   // major, minor
        writeLe16(out, 28); writeLe16(out, 12) // file_hdr_sz, chunk_hdr_sz
        writeLe32(out, blockSize)
        writeLe32(out, totalBlocks)
        writeLe32(out, chunks)
        writeLe32(out, 0)                      // image_checksum
    }

    /**
     * OutputStream.write(int) writes only the low 8 bits, so each call emits one byte, low byte
     * first.
     */
    private fun writeLe16(out: OutputStream, v: Int) { out.write(v and 0xFF); out.write((v ushr 8) and 0xFF) }
    private fun writeLe32(out: OutputStream, v: Int) {
        out.write(v and 0xFF); out.write((v ushr 8) and 0xFF)
        out.write((v ushr 16) and 0xFF); out.write((v ushr 24) and 0xFF)
    }

    // ── 小工具 ───────────────────────────────────────────────

    private fun readName(b: ByteArray, off: Int, max: Int): String {
        // The name ends at the first NUL, after max bytes, or at the array end, whichever comes
        // first.
        var i = off
        val end = minOf(off + max, b.size)
        while (i < end && b[i] != 0.toByte()) i++
        return String(b, off, i - off, Charsets.UTF_8)
    }

    /**
     * Masking with 0xFF undoes the sign extension of Kotlin's signed Byte.
     */
    private fun le16(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun le32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    /**
     * Both halves are masked to unsigned 32 bits before combining, so a high bit in the low half
     * cannot spread into the high half.
     */
    private fun le64(b: ByteArray, o: Int) =
        (le32(b, o).toLong() and 0xFFFFFFFFL) or ((le32(b, o + 4).toLong() and 0xFFFFFFFFL) shl 32)
}
