/*
 * Scans a chunk's NBT byte stream for one InhabitedTime long and skips every other tag without
 * building a tree. scan wraps the stream in a Reader, which checks the root compound header and
 * walks its entries, descending only into a root-level Level compound. After a match it consumes
 * the rest of each enclosing compound. Truncation, unknown tag ids and out-of-range lengths throw
 * MalformedNbt, which scan turns into a Malformed result, and findInhabitedTime reduces both
 * Absent and Malformed to null.
 */
package com.gallenia.orzmc.mca

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Streaming scanner for the single value this app needs from a chunk NBT tree: the
 * `InhabitedTime` long. It does NOT build an NBT document.
 *
 * The value is accepted either directly in the root compound or inside a root-level `Level`
 * compound. Every array/list length is checked against fixed upper bounds before it is skipped.
 */
object ChunkNbtScanner {

    /**
     * Convenience for in-memory payloads; wraps [data] in a stream and delegates to
     * [findInhabitedTime].
     */
    fun findInhabitedTime(data: ByteArray): Long? = findInhabitedTime(ByteArrayInputStream(data))

    /**
     * Maps a value to Found and a null from the reader to Absent. Only MalformedNbt is caught, so
     * an IOException from the stream itself still propagates to the caller.
     */
    fun scan(input: InputStream): ScanResult {
        val reader = Reader(input)
        return try {
            reader.readRootInhabited()?.let { ScanResult.Found(it) } ?: ScanResult.Absent
        } catch (damaged: MalformedNbt) {
            ScanResult.Malformed(damaged.message ?: "malformed chunk NBT")
        }
    }

    /**
     * Callers that must tell a missing value from damaged data should use scan instead, since both
     * become null here.
     */
    fun findInhabitedTime(input: InputStream): Long? =
        when (val result = scan(input)) {
            is ScanResult.Found -> result.value
            ScanResult.Absent,
            is ScanResult.Malformed -> null
        }

    sealed interface ScanResult {
        data class Found(val value: Long) : ScanResult
        data object Absent : ScanResult
        data class Malformed(val reason: String) : ScanResult
    }

    /**
     * Thrown only inside Reader and caught only in scan, so it never leaves this object.
     */
    private class MalformedNbt(message: String) : RuntimeException(message)

    private class Reader(private val input: InputStream) {
        /**
         * The root tag id must be 10 and its name is skipped unread; the body is then walked at
         * depth 0.
         */
        fun readRootInhabited(): Long? {
            val rootType = u8()
            if (rootType != TAG_COMPOUND) throw MalformedNbt("chunk payload is not an NBT compound")
            skipString()
            return readCompoundBody(0, null)
        }

        /**
         * Depth 0 is the root and depth 1 is inside Level. For root{Level{InhabitedTime:5L}}, the
         * root loop reaches Level, recurses with depth 1, matches and returns 5. The same name at
         * any other depth, or with a non-long type, falls through to skipPayload.
         */
        private fun readCompoundBody(depth: Int, parentName: String?): Long? {
            while (true) {
                val type = u8()
                if (type == TAG_END) return null
                val name = readString()
                if (type == TAG_LONG && name == INHABITED_TIME &&
                    (depth == 0 || depth == 1 && parentName == "Level")
                ) {
                    // skipRest drains this compound up to its TAG_END, so the stream ends right
                    // after the compound that held the value.
                    return i64().also { skipRest() }
                }
                if (type == TAG_COMPOUND && depth == 0 && name == "Level") {
                    readCompoundBody(1, "Level")?.let { found ->
                        skipRest()
                        return found
                    }
                    // The recursive call already consumed Level through its TAG_END, so scanning
                    // resumes with the root's next sibling.
                    continue
                }
                skipPayload(type)
            }
        }

        private fun skipRest() {
            while (true) {
                val type = u8()
                if (type == TAG_END) return
                skipString()
                skipPayload(type)
            }
        }

        /**
         * Fixed-width types skip their byte size. Lists and compounds recurse. A list whose
         * element type is TAG_END passes only when its count is 0, because a nonzero count reaches
         * the else branch and throws.
         */
        private fun skipPayload(type: Int) {
            when (type) {
                TAG_BYTE -> skip(1)
                TAG_SHORT -> skip(2)
                TAG_INT, TAG_FLOAT -> skip(4)
                TAG_LONG, TAG_DOUBLE -> skip(8)
                TAG_BYTE_ARRAY -> skip(arrayLen())
                TAG_STRING -> skipString()
                TAG_LIST -> {
                    val elemType = u8()
                    val count = i32()
                    if (count < 0) throw MalformedNbt("negative list length")
                    if (count > MAX_LIST_ELEMENTS) throw MalformedNbt("list length $count is absurd")
                    repeat(count) { skipPayload(elemType) }
                }
                // This returns from skipPayload itself once the nested compound's TAG_END is read.
                TAG_COMPOUND -> while (true) {
                    val t = u8()
                    if (t == TAG_END) return
                    skipString()
                    skipPayload(t)
                }
                // The multiplication is done on a Long, so the largest accepted long array,
                // 10,485,760 × 8 = 83,886,080 bytes, cannot overflow.
                TAG_INT_ARRAY -> skip(arrayLen() * 4)
                TAG_LONG_ARRAY -> skip(arrayLen() * 8)
                else -> throw MalformedNbt("unsupported NBT tag id $type")
            }
        }

        private fun arrayLen(): Long {
            val len = i32().toLong()
            if (len < 0) throw MalformedNbt("negative array length")
            if (len > MAX_ARRAY_LEN) throw MalformedNbt("array length $len is absurd")
            return len
        }

        /**
         * read() signals end of stream with -1, which is reported as truncation.
         */
        private fun u8(): Int = readByte().takeIf { it >= 0 } ?: throw MalformedNbt("truncated NBT")

        private fun i32(): Int = ByteBuffer.wrap(readBytes(4)).order(ByteOrder.BIG_ENDIAN).int

        private fun i64(): Long = ByteBuffer.wrap(readBytes(8)).order(ByteOrder.BIG_ENDIAN).long

        /**
         * Masking makes the length unsigned: a short of -1 becomes 65535.
         */
        private fun u16(): Int = ByteBuffer.wrap(readBytes(2)).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff

        private fun skipString() = skip(u16().toLong())

        private fun readString(): String = String(readBytes(u16()), Charsets.UTF_8)

        private fun readByte(): Int = input.read()

        /**
         * InputStream.read may return fewer bytes than asked, so this loops until n bytes arrive
         * or the stream ends.
         */
        private fun readBytes(n: Int): ByteArray {
            if (n < 0) throw MalformedNbt("negative read length")
            val out = ByteArray(n)
            var read = 0
            while (read < n) {
                val r = input.read(out, read, n - read)
                if (r < 0) throw MalformedNbt("truncated NBT")
                read += r
            }
            return out
        }

        /**
         * Reads and discards input in chunks of at most 8192 bytes until n bytes are consumed,
         * failing on early end of stream.
         */
        private fun skip(n: Long) {
            if (n < 0) throw MalformedNbt("negative skip")
            var remaining = n
            val scratch = ByteArray(8192)
            while (remaining > 0) {
                val r = input.read(scratch, 0, minOf(remaining, scratch.size.toLong()).toInt())
                if (r < 0) throw MalformedNbt("truncated NBT")
                remaining -= r
            }
        }
    }

    private const val TAG_END = 0
    private const val TAG_BYTE = 1
    private const val TAG_SHORT = 2
    private const val TAG_INT = 3
    private const val TAG_LONG = 4
    private const val TAG_FLOAT = 5
    private const val TAG_DOUBLE = 6
    private const val TAG_BYTE_ARRAY = 7
    private const val TAG_STRING = 8
    private const val TAG_LIST = 9
    private const val TAG_COMPOUND = 10
    private const val TAG_INT_ARRAY = 11
    private const val TAG_LONG_ARRAY = 12
    private const val MAX_ARRAY_LEN = 10L * 1024 * 1024
    private const val MAX_LIST_ELEMENTS = 10_000_000

    const val INHABITED_TIME = "InhabitedTime"
}
