/*
 * Copies a base IOOptions into mutable fields; build() returns a new IOOptions and leaves the base
 * unchanged.
 */
package com.gallenia.orzmc.world

/**
 * 构建器：基于已有 IOOptions 调整选项。
 */
class IOOptionsBuilder(base: IOOptions) {
    var fs: FileSystem = base.fs
    var ioFactory: McaIOFactory = base.ioFactory
    var syncOnFinalize: Boolean = base.syncOnFinalize

    fun build(): IOOptions = IOOptions(
        fs = fs,
        ioFactory = ioFactory,
        syncOnFinalize = syncOnFinalize
    )
}
