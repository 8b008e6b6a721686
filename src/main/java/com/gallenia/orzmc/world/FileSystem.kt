/*
 * The file operations the merge, the diff and the region reader and writer go through.
 */
package com.gallenia.orzmc.world

import java.nio.file.Path

/**
 * 文件系统抽象。
 */
interface FileSystem {
    fun isDirectory(path: Path): Boolean
    fun isRegularFile(path: Path): Boolean

    /** Every path under [root], root included. */
    fun walk(root: Path): List<Path>
    fun size(path: Path): Long
    fun readAllBytes(path: Path): ByteArray

    /** Creates missing parent directories; forces the bytes to disk when [sync]. */
    fun write(path: Path, bytes: ByteArray, sync: Boolean)

    /** Creates missing parent directories and replaces an existing target. */
    fun copy(source: Path, target: Path)
}
