package com.fentero.toolbox.ui

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Input the jobs tests make: stored zips and a small full OTA payload.bin. */
internal object JobsInput {
    /** Writes [entries] into [file] as a zip with every entry stored (uncompressed), as OTA zips keep payload.bin. */
    fun zip(file: File, vararg entries: Pair<String, ByteArray>): File {
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { z ->
            for ((name, data) in entries) {
                z.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().apply { update(data) }.value
                })
                z.write(data)
                z.closeEntry()
            }
        }
        return file
    }

    private fun varint(n: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = n
        do {
            val b = (v and 0x7f).toInt(); v = v ushr 7
            out.write(if (v != 0L) b or 0x80 else b)
        } while (v != 0L)
        return out.toByteArray()
    }

    private fun field(num: Int, v: Long) = varint(num.toLong() shl 3) + varint(v)
    private fun field(num: Int, v: ByteArray) = varint((num.toLong() shl 3) or 2) + varint(v.size.toLong()) + v

    /**
     * A full payload.bin in update_engine's format ("CrAU" v2, protobuf manifest, no signature):
     * "boot" is one 4 KiB block written by a REPLACE of [boot], "system" one block with no operations.
     */
    fun payload(boot: ByteArray): ByteArray {
        val op = field(1, 0L) + field(2, 0L) + field(3, boot.size.toLong()) + field(6, field(1, 0L) + field(2, 1L))
        val manifest = field(3, 4096L) +
            field(13, field(1, "boot".toByteArray()) + field(7, field(1, 4096L)) + field(8, op)) +
            field(13, field(1, "system".toByteArray()) + field(7, field(1, 4096L)))
        val head = ByteBuffer.allocate(24).put("CrAU".toByteArray()).putLong(2).putLong(manifest.size.toLong()).putInt(0)
        return head.array() + manifest + boot
    }
}
