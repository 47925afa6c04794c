package com.fentero.toolbox.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.random.Random

class SuperImageTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun rawToSparseAndBackGivesTheSameBytes() {
        // 2.5 MiB: three 1 MiB chunks, the last one partly filled
        val bytes = Random(7).nextBytes(640 * 4096)
        val raw = tmp.newFile("raw.img").apply { writeBytes(bytes) }
        val sparse = tmp.root.resolve("sparse.img")
        val back = tmp.root.resolve("back.img")
        assertTrue(SuperImage.rawToSparse(raw, sparse))
        assertTrue(SuperImage.isSparse(sparse))
        assertFalse(SuperImage.isSparse(raw))
        assertTrue(SuperImage.sparseToRaw(sparse, back))
        assertArrayEquals(bytes, back.readBytes())
    }
}
