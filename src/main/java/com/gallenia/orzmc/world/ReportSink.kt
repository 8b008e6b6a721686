package com.gallenia.orzmc.world

/**
 * 报告输出目标（Hooks.reportSink）。
 */
interface ReportSink
