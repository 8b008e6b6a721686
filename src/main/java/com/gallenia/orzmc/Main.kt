/*
 * Command-line start: `merge BASE PATCH OUT` runs the merge, and with --dry-run prints the merge-diff
 * report instead, optionally writing it to a file.
 */
package com.gallenia.orzmc

import com.gallenia.orzmc.world.MergeDiffIO
import com.gallenia.orzmc.world.MergeDiffOptions
import com.gallenia.orzmc.world.MergeRequest
import com.gallenia.orzmc.world.WorldMerger
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Only `merge` is accepted as the command. The --diff-* flags are parsed even without --dry-run,
 * but only the dry-run branch below uses them.
 */
private const val USAGE = "usage: merge BASE PATCH OUT [--dry-run [--diff-limit N] [--diff-patch-rows] " +
    "[--diff-empty-rows] [--diff-format csv|json|txt] [--diff-out FILE]]"

fun main(args: Array<String>) {
    // exitProcess ends the JVM with the code from cli. Tests call cli directly so that they keep
    // running.
    exitProcess(cli(args))
}

/**
 * Runs one command and returns its exit code: 0 done, 1 the report holds errors, 2 wrong usage.
 */
fun cli(args: Array<String>): Int {
    // Fewer than four arguments, or a first word other than "merge", is wrong usage and gives exit
    // code 2.
    if (args.size < 4 || args[0] != "merge") return usage()
    val request = MergeRequest(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]))
    var dryRun = false
    var options = MergeDiffOptions()
    var format = "csv"
    var out: Path? = null
    val rest = args.drop(4).iterator()
    // value() takes the next argument as the current flag's value, or returns null when none is
    // left. Each caller turns that null into exit code 2. For example, "--diff-limit many" gets
    // "many", toIntOrNull yields null, and cli returns 2.
    fun value(): String? = if (rest.hasNext()) rest.next() else null
    // Flags may come in any order. A repeated flag overwrites its earlier value.
    while (rest.hasNext()) {
        when (rest.next()) {
            "--dry-run" -> dryRun = true
            "--diff-limit" -> options = options.copy(maxRows = value()?.toIntOrNull() ?: return usage())
            "--diff-patch-rows" -> options = options.copy(includePatchRows = true)
            "--diff-empty-rows" -> options = options.copy(includeEmptyRows = true)
            "--diff-format" -> format = value() ?: return usage()
            "--diff-out" -> out = Path.of(value() ?: return usage())
            else -> return usage()
        }
    }
    if (dryRun) {
        val report = WorldMerger.dryRun(request, options)
        // The report file is written before the text is printed, in the format from --diff-format,
        // which defaults to csv.
        out?.let { MergeDiffIO.write(report, it, format) }
        println(MergeDiffIO.toText(report))
        return if (report.errors.isEmpty()) 0 else 1
    }
    // The real merge ignores options, format and out.
    val r = WorldMerger.run(request)
    println("Merge done: mergedRegions=${r.mergedRegions}  copiedFiles=${r.copiedFiles}  overlayFiles=${r.overlayFiles}")
    println("  patchSlots=${r.patchSlots}  baseSlots=${r.baseSlots}  linkedEntities=${r.linkedEntities}  linkedPoi=${r.linkedPoi}")
    println("  errors=${r.errors.size}")
    r.errors.forEach { println("[${it.kind}] ${it.path} - ${it.message}") }
    return if (r.errors.isEmpty()) 0 else 1
}

private fun usage(): Int {
    System.err.println(USAGE)
    return 2
}
