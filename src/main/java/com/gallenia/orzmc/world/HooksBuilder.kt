/*
 * Copies a base Hooks into mutable fields, any of which may be set to null; build() returns a new
 * Hooks.
 */
package com.gallenia.orzmc.world

class HooksBuilder(base: Hooks) {
    var onError: ((OptimizeError) -> Unit)? = base.onError
    var reportSink: ReportSink? = base.reportSink
    var metricsSink: MetricsSink? = base.metricsSink

    fun build(): Hooks = Hooks(
        onError = onError,
        reportSink = reportSink,
        metricsSink = metricsSink
    )
}
