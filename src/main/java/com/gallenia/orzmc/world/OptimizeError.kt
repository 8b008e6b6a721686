package com.gallenia.orzmc.world

/**
 * 一条错误记录：出错的路径、类别（如 "Input"、"MCA"）与说明。
 */
data class OptimizeError(
    val path: String,
    val kind: String,
    val message: String
)
