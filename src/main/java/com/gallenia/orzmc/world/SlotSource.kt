/*
 * Three possible origins of a slot's data in a diff row.
 */
package com.gallenia.orzmc.world

enum class SlotSource {
    PATCH,
    BASE,
    EMPTY
}
