/*
 * Gives list and indexed access to entries; get() may return null, and count() defaults to
 * entries().size.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.mca.McaEntry

/**
 * 统一的 Reader 接口。
 */
interface McaReaderLike : AutoCloseable {
    fun entries(): List<McaEntry>
    fun count(): Int = entries().size
    fun get(index: Int): McaEntry?
    override fun close()  // 不声明受检异常
}
