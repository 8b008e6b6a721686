package com.gallenia.orzmc.world

/**
 * 异常：输入路径不是一个目录。
 */
class InputNotDirectoryException(message: String) : OptimizeException(message)
