/*
 * Holds one slot's comparison: region, chunk coordinates, chosen source and optional times.
 */
package com.gallenia.orzmc.world

data class SlotDiffRow(
    val region: String,
    val slot: Int,
    val chunkX: Int,
    val chunkZ: Int,
    val source: SlotSource,
    val baseTime: Int?,
    val patchTime: Int?,
    val revertSeconds: Long?
)
