package com.gallenia.orzmc.world

import com.gallenia.orzmc.patterns.ChunkPattern

/**
 * 过滤选项（只读）。
 */
data class FilterOptions(
    val inhabitedThresholdSeconds: Long = 300L,
    val removeUnknown: Boolean = false,
    val strict: Boolean = false,

    // 额外的区块匹配规则
    val extraPatterns: List<ChunkPattern> = emptyList(),
)
