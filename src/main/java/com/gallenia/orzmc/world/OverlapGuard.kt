/*
 * Tells whether two directories alias: the same folder, or one inside the other.
 */
package com.gallenia.orzmc.world

import java.nio.file.Path

object OverlapGuard {
    /**
     * Both paths are made absolute and normalised; startsWith compares whole name elements.
     */
    @Suppress("UNUSED_PARAMETER")
    fun overlaps(fs: FileSystem, a: Path, b: Path): Boolean {
        val x = a.toAbsolutePath().normalize()
        val y = b.toAbsolutePath().normalize()
        return x.startsWith(y) || y.startsWith(x)
    }
}
