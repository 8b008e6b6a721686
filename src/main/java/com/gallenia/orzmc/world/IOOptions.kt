package com.gallenia.orzmc.world

/**
 * IO 相关选项。
 * 默认使用 RealFileSystem 与 DefaultMcaIOFactory。
 * - syncOnFinalize：传给 Writer，控制 finalize 时是否同步目标文件；默认为 true。
 */
data class IOOptions(
    val fs: FileSystem = RealFileSystem,
    val ioFactory: McaIOFactory = DefaultMcaIOFactory(),
    val syncOnFinalize: Boolean = true
)
