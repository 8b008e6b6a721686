package com.gallenia.orzmc.patterns

/**
 * 额外的区块匹配规则（FilterOptions.extraPatterns 的元素类型）。
 */
interface ChunkPattern
