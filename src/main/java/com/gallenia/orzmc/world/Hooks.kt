package com.gallenia.orzmc.world

/**
 * 回调与报告输出参数。
 */
data class Hooks(
    val onError: ((OptimizeError) -> Unit)? = null,
    val reportSink: ReportSink? = null,
    val metricsSink: MetricsSink? = null
)
