/*
 * Defines one contract: a merge run takes a MergeRequest and returns a MergeReport.
 */
package com.gallenia.orzmc.world

// Runs a merge request and reports the outcome.
interface MergeEngine {
    fun run(request: MergeRequest): MergeReport
}
