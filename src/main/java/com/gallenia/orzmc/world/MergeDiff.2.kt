/*
 * Declares the text that describes how the patch era is derived.
 */
package com.gallenia.orzmc.world

const val MERGE_DIFF_PATCH_ERA_METHOD = "P90 of patch slot save timestamps (day buckets, end of day)"
