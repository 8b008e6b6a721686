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
    val patchEraMethod: String = MERGE_DIFF_PATCH_ERA_METHOD,
    val rows: List<SlotDiffRow> = emptyList(),
    val rowsTruncated: Boolean = false,
    val errors: List<OptimizeError> = emptyList(),
)
