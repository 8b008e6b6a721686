/*
 * FileSystem over java.nio.file.Files.
 */
package com.gallenia.orzmc.world

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object RealFileSystem : FileSystem {
    override fun isDirectory(path: Path): Boolean = Files.isDirectory(path)

    override fun isRegularFile(path: Path): Boolean = Files.isRegularFile(path)

    /**
     * use closes the stream from Files.walk. The list holds root itself and everything beneath it.
     */
    override fun walk(root: Path): List<Path> = Files.walk(root).use { it.toList() }

    override fun size(path: Path): Long = Files.size(path)

    override fun readAllBytes(path: Path): ByteArray = Files.readAllBytes(path)

    override fun write(path: Path, bytes: ByteArray, sync: Boolean) {
        // Parent directories are created, so output folders need not exist beforehand.
        path.parent?.let { Files.createDirectories(it) }
        // TRUNCATE_EXISTING keeps a shorter rewrite from leaving old bytes at the end.
        FileChannel.open(
            path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
        ).use { ch ->
            val buf = ByteBuffer.wrap(bytes)
            // A single channel write may write fewer bytes than remain, so it loops.
            while (buf.hasRemaining()) ch.write(buf)
            // force(true) flushes both content and metadata.
            if (sync) ch.force(true)
        }
    }

    override fun copy(source: Path, target: Path) {
        target.parent?.let { Files.createDirectories(it) }
        // REPLACE_EXISTING lets a patch file overwrite the base copy already in output.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
    }
}
