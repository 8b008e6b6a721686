/*
 * Creates readers and writers for a path through the given FileSystem; writers sync on finalize
 * unless told otherwise.
 */
package com.gallenia.orzmc.world

import java.nio.file.Path

/**
 * 工厂：创建 Reader/Writer。
 * - syncOnFinalize：透传给 Writer，控制 finalize 时是否同步（默认 true）。
 */
interface McaIOFactory {
    fun openReader(fs: FileSystem, path: Path): McaReaderLike
    fun createWriter(fs: FileSystem, path: Path, syncOnFinalize: Boolean = true): McaWriterLike
}
