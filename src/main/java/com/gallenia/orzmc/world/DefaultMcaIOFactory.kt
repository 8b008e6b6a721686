/*
 * Reads and writes region files in the Anvil layout: a location table and a timestamp table of
 * 1024 big-endian Ints each, then the chunks in 4096-byte sectors, each stored as length (payload
 * + 1), compression byte and payload.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.mca.McaEntry
import com.gallenia.orzmc.world.McaUtils.HEADER_BYTES
import com.gallenia.orzmc.world.McaUtils.SECTOR_BYTES
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Path

/**
 * 默认工厂：读取整个区域文件；写入时先缓存条目，finalizeFile 时一次写出。
 */
class DefaultMcaIOFactory : McaIOFactory {
    /**
     * The whole file is read and parsed in Reader's init. A truncated slot therefore makes
     * openReader itself throw an IOException.
     */
    override fun openReader(fs: FileSystem, path: Path): McaReaderLike = Reader(fs.readAllBytes(path), path)

    override fun createWriter(fs: FileSystem, path: Path, syncOnFinalize: Boolean): McaWriterLike =
        Writer(fs, path, syncOnFinalize)

    private class Reader(bytes: ByteArray, path: Path) : McaReaderLike {
        // Indexed by slot number; null marks a slot with no chunk.
        private val slots = arrayOfNulls<McaEntry>(1024)

        init {
            val buf = ByteBuffer.wrap(bytes)
            for (i in 0 until 1024) {
                val loc = buf.getInt(i * 4)
                if (loc == 0) continue
                // The high 24 bits of a location give the start sector, and the low byte (sector
                // count) is not used here. For example, loc = (2 shl 8) or 1 gives at = 8192.
                val at = (loc ushr 8) * SECTOR_BYTES
                // At least the 4-byte length and the compression byte must fit; otherwise -1
                // forces the error below.
                val length = if (at + 5 <= bytes.size) buf.getInt(at) else -1
                // The stored length counts the compression byte plus the payload, so the payload
                // runs from at+5 up to at+4+length.
                if (length < 1 || at + 4 + length > bytes.size) throw IOException("$path: chunk slot $i is truncated")
                // The slot's timestamp is read from the second sector, which is the timestamp
                // table.
                slots[i] = McaEntry(i, buf.getInt(SECTOR_BYTES + i * 4), bytes[at + 4],
                    bytes.copyOfRange(at + 5, at + 4 + length))
            }
        }

        // Present slots only, in slot order.
        override fun entries(): List<McaEntry> = slots.filterNotNull()

        override fun get(index: Int): McaEntry? = slots[index]

        override fun close() {}
    }

    private class Writer(
        private val fs: FileSystem,
        private val path: Path,
        private val syncOnFinalize: Boolean
    ) : McaWriterLike {
        /**
         * A second writeEntry for the same index replaces the first.
         */
        private val slots = arrayOfNulls<McaEntry>(1024)

        override fun writeEntry(entry: McaEntry) {
            slots[entry.index] = entry
        }

        /** Chunks are laid out in slot order from sector 2, each padded to whole sectors. */
        override fun finalizeFile() {
            // Sectors per slot are ceil((payload + 5) / 4096). A 9000-byte payload gives 9005
            // bytes, which is 3 sectors; a 2-byte payload takes 1 sector.
            val sectors = slots.map { e -> e?.let { (it.data.size + 5 + SECTOR_BYTES - 1) / SECTOR_BYTES } ?: 0 }
            val buf = ByteBuffer.allocate(HEADER_BYTES + sectors.sum() * SECTOR_BYTES)
            // Chunks start at sector 2, after the two tables.
            var next = HEADER_BYTES / SECTOR_BYTES
            slots.forEachIndexed { i, e ->
                if (e == null) return@forEachIndexed
                buf.putInt(i * 4, (next shl 8) or sectors[i])
                buf.putInt(SECTOR_BYTES + i * 4, e.timestamp)
                // Each chunk goes to the start of its own sector; the bytes up to the next sector
                // stay zero from allocate.
                buf.position(next * SECTOR_BYTES)
                buf.putInt(e.data.size + 1).put(e.compression).put(e.data)
                next += sectors[i]
            }
            // Nothing reaches the file before this call. A writer with no entries writes only the
            // 8192-byte tables.
            fs.write(path, buf.array(), syncOnFinalize)
        }

        override fun close() {
            // Entries not yet finalised are discarded here.
            slots.fill(null)
        }
    }
}
