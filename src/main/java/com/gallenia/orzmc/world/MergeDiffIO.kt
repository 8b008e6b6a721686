/*
 * Turns a merge-diff report into CSV, JSON or plain text and writes the result to disk as UTF-8,
 * creating missing parent directories first. write picks the serializer from the format name and
 * falls back to CSV for any name it does not recognise. Each serializer builds the whole output in
 * one StringBuilder. They share helpers. utc renders positive epoch seconds as ISO-8601 instants
 * and a blank otherwise. String values in the JSON output pass through ReportIO.esc.
 */
package com.gallenia.orzmc.world

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Locale

/** Serialises a [MergeDiffReport] to CSV / JSON / text and writes it to disk. */
object MergeDiffIO {

    /**
     * Format names are matched without regard to case. For example, "JSON" selects JSON, "Txt"
     * selects text, and "xml" falls through to CSV.
     */
    fun write(r: MergeDiffReport, path: Path, format: String) {
        val content = when (format.lowercase()) {
            "json" -> toJson(r)
            "txt", "text" -> toText(r)
            else -> toCsv(r)
        }
        // A bare file name has no parent, so nothing is created. Files.write then creates the
        // file, or truncates it if it already exists.
        path.parent?.let { if (!Files.isDirectory(it)) Files.createDirectories(it) }
        Files.write(path, content.toByteArray(Charsets.UTF_8))
    }

    // ---- CSV ----

    private const val CSV_HEADER =
        "region,slot,chunkX,chunkZ,source,baseEpoch,baseUtc,patchEpoch,patchUtc,revertSeconds,revertDays"

    fun toCsv(r: MergeDiffReport): String {
        val sb = StringBuilder()
        // The header has eleven columns, and their order must match the eleven fields appended for
        // each row below.
        sb.appendLine(CSV_HEADER)
        for (row in r.rows) {
            // Only the region is CSV-quoted. The other fields are numbers, enum names or
            // timestamps. A missing time or revertSeconds becomes an empty cell, so a row with no
            // base time has empty baseEpoch and baseUtc cells.
            sb.append(csv(row.region)).append(',')
                .append(row.slot).append(',')
                .append(row.chunkX).append(',')
                .append(row.chunkZ).append(',')
                .append(row.source.name).append(',')
                .append(row.baseTime?.toString() ?: "").append(',')
                .append(utc(row.baseTime)).append(',')
                .append(row.patchTime?.toString() ?: "").append(',')
                .append(utc(row.patchTime)).append(',')
                .append(row.revertSeconds?.toString() ?: "").append(',')
                .append(days(row.revertSeconds))
                .appendLine()
        }
        return sb.toString()
    }

    // ---- JSON ----

    fun toJson(r: MergeDiffReport): String {
        val sb = StringBuilder()
        // Summary fields come before the rows. patchEraUtc is an empty string when the era is zero
        // or negative, because utc receives null in that case.
        sb.append("{\"patchSlots\":").append(r.patchSlots)
            .append(",\"baseSlots\":").append(r.baseSlots)
            .append(",\"emptySlots\":").append(r.emptySlots)
            .append(",\"mergedRegions\":").append(r.mergedRegions)
            .append(",\"patchOnlyRegions\":").append(r.patchOnlyRegions)
            .append(",\"baseOnlyRegions\":").append(r.baseOnlyRegions)
            .append(",\"patchEraEpochSeconds\":").append(r.patchEraEpochSeconds)
            .append(",\"patchEraUtc\":\"").append(utc(r.patchEraEpochSeconds.toInt().takeIf { it > 0 })).append('"')
            .append(",\"patchEraMethod\":\"").append(ReportIO.esc(r.patchEraMethod)).append('"')
            .append(",\"rowsTruncated\":").append(r.rowsTruncated)
            .append(",\"unreadablePatchRegions\":").append(strArray(r.unreadablePatchRegions))
            .append(",\"unreadableBaseRegions\":").append(strArray(r.unreadableBaseRegions))
            .append(",\"errors\":").append(errors(r.errors))
            .append(",\"rows\":[")
        // A comma is written before every row object except the first, which keeps the array
        // valid.
        r.rows.forEachIndexed { i, row ->
            if (i > 0) sb.append(',')
            sb.append("{\"region\":\"").append(ReportIO.esc(row.region)).append('"')
                .append(",\"slot\":").append(row.slot)
                .append(",\"chunkX\":").append(row.chunkX)
                .append(",\"chunkZ\":").append(row.chunkZ)
                .append(",\"source\":\"").append(row.source.name).append('"')
                .append(",\"baseEpoch\":").append(row.baseTime ?: "null")
                .append(",\"baseUtc\":").append(row.baseTime?.let { "\"${utc(it)}\"" } ?: "null")
                .append(",\"patchEpoch\":").append(row.patchTime ?: "null")
                .append(",\"patchUtc\":").append(row.patchTime?.let { "\"${utc(it)}\"" } ?: "null")
                .append(",\"revertSeconds\":").append(row.revertSeconds ?: "null")
                .append('}')
        }
        sb.append("]}")
        return sb.toString()
    }

    // ---- text summary ----

    fun toText(r: MergeDiffReport): String {
        val sb = StringBuilder()
        sb.appendLine("Merge dry run (nothing written)")
        sb.appendLine("  mergedRegions=${r.mergedRegions}  patchOnlyRegions=${r.patchOnlyRegions}  baseOnlyRegions=${r.baseOnlyRegions}")
        sb.appendLine("  patchSlots=${r.patchSlots}  baseSlots(revert to older copy)=${r.baseSlots}  emptySlots=${r.emptySlots}")
        // An era of zero or less prints as n/a instead of a time.
        sb.appendLine("  patchEra=" + (if (r.patchEraEpochSeconds > 0) utc(r.patchEraEpochSeconds.toInt()) else "n/a") +
                "  (${r.patchEraMethod})")
        sb.appendLine("  emittedRows=${r.rows.size}" + (if (r.rowsTruncated) " (truncated by --diff-limit)" else ""))
        // append is used here rather than appendLine, because the region lists start with their
        // own newline. trimEnd at the end removes the newline left after the last error line.
        sb.append("  errors=${r.errors.size}")
        appendRegionList(sb, "unreadable patch regions (whole base file carried over)", r.unreadablePatchRegions)
        appendRegionList(sb, "unreadable base regions (base slots will be missing)", r.unreadableBaseRegions)
        if (r.errors.isNotEmpty()) {
            sb.appendLine("\nError list:")
            r.errors.forEach { sb.appendLine("[${it.kind}] ${it.path} - ${it.message}") }
        }
        return sb.toString().trimEnd()
    }

    // ---- helpers ----

    private fun appendRegionList(sb: StringBuilder, label: String, regions: List<String>) {
        if (regions.isEmpty()) return
        sb.append('\n').append("  ").append(label).append(": ").append(regions.size)
        // At most 20 names are listed. For example, 25 regions show a count of 25, then the first
        // 20 names, then a line with an ellipsis.
        regions.take(20).forEach { sb.append("\n    ").append(it) }
        if (regions.size > 20) sb.append("\n    ...")
    }

    private fun strArray(values: List<String>): String =
        values.joinToString(", ", prefix = "[", postfix = "]") { "\"${ReportIO.esc(it)}\"" }

    /**
     * Each error becomes a JSON object whose path, kind and message are all escaped.
     */
    private fun errors(errors: List<OptimizeError>): String = errors.joinToString(", ", prefix = "[", postfix = "]") { e ->
        "{\"path\":\"${ReportIO.esc(e.path)}\",\"kind\":\"${ReportIO.esc(e.kind)}\",\"message\":\"${ReportIO.esc(e.message)}\"}"
    }

    private fun days(seconds: Long?): String {
        if (seconds == null) return ""
        // Locale.ROOT keeps a decimal point whatever the default locale is. For example, 129600
        // seconds gives 1.5.
        return String.format(Locale.ROOT, "%.1f", seconds / 86400.0)
    }

    /**
     * A value containing a comma or a quote is wrapped in quotes, and its inner quotes are
     * doubled. For example, a"b,c becomes "a""b,c".
     */
    private fun csv(v: String): String =
        if (v.any { it == ',' || it == '"' }) "\"" + v.replace("\"", "\"\"") + "\"" else v

    private fun utc(epochSeconds: Int?): String {
        if (epochSeconds == null) return ""
        // Zero and negative values are treated as missing. For example, 86400 gives
        // 1970-01-02T00:00:00Z.
        if (epochSeconds <= 0) return ""
        return Instant.ofEpochSecond(epochSeconds.toLong()).toString()
    }
}
