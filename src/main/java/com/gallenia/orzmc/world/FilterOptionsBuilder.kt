/*
 * Copies a base FilterOptions into mutable fields for editing; build() then creates a new
 * FilterOptions from their current values.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.patterns.ChunkPattern

/**
 * 构建器：基于已有 FilterOptions 调整选项。
 */
class FilterOptionsBuilder(base: FilterOptions) {
    var inhabitedThresholdSeconds: Long = base.inhabitedThresholdSeconds
    var removeUnknown: Boolean = base.removeUnknown
    var strict: Boolean = base.strict
    var extraPatterns: List<ChunkPattern> = base.extraPatterns

    fun build(): FilterOptions = FilterOptions(
        inhabitedThresholdSeconds = inhabitedThresholdSeconds,
        removeUnknown = removeUnknown,
        strict = strict,
        extraPatterns = extraPatterns
    )
}
