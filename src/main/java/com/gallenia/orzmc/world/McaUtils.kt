/*
 * Checks a region file's tables before it is opened.
 */
package com.gallenia.orzmc.world

import java.nio.ByteBuffer
import java.nio.file.Path

object McaUtils {
    /** Location table and timestamp table, one 4096-byte sector each. */
    const val HEADER_BYTES = 8192
    const val SECTOR_BYTES = 4096

    /**
     * False for a file shorter than the two tables, or whose location table points a chunk
     * (offset and sector count) past the end of the file.
     */
    fun isValidMca(fs: FileSystem, path: Path): Boolean {
        val size = fs.size(path)
        if (size < HEADER_BYTES) return false
        val table = ByteBuffer.wrap(fs.readAllBytes(path), 0, SECTOR_BYTES)
        for (i in 0 until 1024) {
            val loc = table.getInt(i * 4)
            val end = ((loc ushr 8) + (loc and 0xff)).toLong() * SECTOR_BYTES
            if (loc != 0 && end > size) return false
        }
        return true
    }
}
