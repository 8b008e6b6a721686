/*
 * Forwards merges to DefaultMerger and dry runs to MergeDiff.compute, returning their reports
 * unchanged.
 */
package com.gallenia.orzmc.world

/**
 * World manipulation service surface. Public Java callers enter through this object facade.
 */
object WorldMerger {
    @JvmStatic
    fun run(request: MergeRequest): MergeReport = DefaultMerger.run(request)

    /**
     * Omitted options default to a fresh MergeDiffOptions.
     */
    @JvmStatic
    fun dryRun(
        request: MergeRequest,
        options: MergeDiffOptions = MergeDiffOptions()
    ): MergeDiffReport = MergeDiff.compute(request, options)
}
