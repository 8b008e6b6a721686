package com.gallenia.orzmc.world

// Result of a merge run.
data class MergeReport(
    val mergedRegions: Long = 0,
    val copiedFiles: Long = 0,
    val patchSlots: Long = 0,
    val baseSlots: Long = 0,
    val linkedEntities: Long = 0,
    val linkedPoi: Long = 0,
    val overlayFiles: Long = 0,
    val errors: List<OptimizeError> = emptyList(),
)
