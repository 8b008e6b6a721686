package com.gallenia.orzmc.world

/**
 * 异常：世界处理失败的基类。
 */
open class OptimizeException(message: String) : Exception(message)
