/*
 * Takes entries one at a time; only finalizeFile() declares IOException, while close() does not.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.mca.McaEntry

import java.io.IOException

interface McaWriterLike {
    fun writeEntry(entry: McaEntry)
    @Throws(IOException::class)
    fun finalizeFile()
    fun close()
}
