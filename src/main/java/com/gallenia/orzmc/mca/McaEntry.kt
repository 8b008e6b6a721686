/*
 * One stored chunk slot of a region file: the payload stays as its compressed bytes.
 */
package com.gallenia.orzmc.mca

/**
 * 区块槽：槽号 (x + z * 32)、保存时间戳（epoch 秒）、压缩类型与原样存储的数据。
 */
class McaEntry(
    val index: Int,
    val timestamp: Int,
    val compression: Byte,
    val data: ByteArray
) {
    fun modifiedTime(): Int = timestamp
}
