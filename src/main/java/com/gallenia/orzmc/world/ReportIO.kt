/*
 * Escapes text for a JSON string value: quote, backslash and every control character.
 */
package com.gallenia.orzmc.world

object ReportIO {
    fun esc(s: String): String = buildString {
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
    }
}
