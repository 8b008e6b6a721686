/*
 * Caches one lazily created writer so that repeated requests share it.
 */
package com.gallenia.orzmc.world

import java.nio.file.Path

internal class WriterHolder {
    private var writer: McaWriterLike? = null

    /**
     * Later calls ignore their arguments and return the first writer.
     */
    fun writer(fs: FileSystem, ioFactory: McaIOFactory, path: Path, syncOnFinalize: Boolean): McaWriterLike =
        writer ?: ioFactory.createWriter(fs, path, syncOnFinalize).also { created -> writer = created }

    fun writerOrNull(): McaWriterLike? = writer
}
