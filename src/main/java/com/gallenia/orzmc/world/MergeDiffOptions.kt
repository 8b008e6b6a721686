package com.gallenia.orzmc.world

/**
 * Switches for the merge-diff report.
 */
data class MergeDiffOptions(
    /** Whether rows for slots taken from the patch tree are emitted. */
    val includePatchRows: Boolean = false,
    /** Whether rows for empty slots are emitted. */
    val includeEmptyRows: Boolean = false,
    /** Limit on the number of emitted rows. */
    val maxRows: Int = 0,
)
