package com.gallenia.orzmc.world

import java.nio.file.Path

/**
 * 合并请求：把 patch 世界叠加到 base 世界上，写入 output。
 */
data class MergeRequest(
    val base: Path,
    val patch: Path,
    val output: Path,
    val io: IOOptions = IOOptions(),
    val hooks: Hooks = Hooks()
)
