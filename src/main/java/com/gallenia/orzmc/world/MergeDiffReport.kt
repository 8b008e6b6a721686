package com.gallenia.orzmc.world

// Structured result of a slot scan comparing patch and base regions.
data class MergeDiffReport(
    val patchSlots: Long = 0,
    val baseSlots: Long = 0,
    val emptySlots: Long = 0,
    val mergedRegions: Long = 0,
    val patchOnlyRegions: Long = 0,
    val baseOnlyRegions: Long = 0,
    val unreadablePatchRegions: List<String> = emptyList(),
    val unreadableBaseRegions: List<String> = emptyList(),
    val patchEraEpochSeconds: Long = 0,
    val patchEraMethod: String = "P90 of patch slot save timestamps (day buckets, end of day)",
    val rows: List<SlotDiffRow> = emptyList(),
    val rowsTruncated: Boolean = false,
    val errors: List<OptimizeError> = emptyList(),
)
