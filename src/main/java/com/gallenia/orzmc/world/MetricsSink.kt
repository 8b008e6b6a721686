package com.gallenia.orzmc.world

/**
 * 指标输出目标（Hooks.metricsSink）。
 */
interface MetricsSink
