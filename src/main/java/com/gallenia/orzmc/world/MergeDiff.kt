/*
 * Builds a read-only report of how merging a patch world into a base world would settle each chunk
 * slot, without writing any file. compute checks the three directories and collects the region
 * files on each side, keyed by path relative to its root. It then computes the patch-era reference
 * once and walks the sorted union of relative paths through diffRegion, diffMergedRegion and
 * diffSlots. Those methods add to a single DiffAccumulator, while problems go to one shared error
 * list through the DiffContext record callback. The era has to exist before the slot walk, because
 * every BASE row's revert value is computed from it.
 */
package com.gallenia.orzmc.world

import java.nio.file.Path
import java.util.regex.Pattern

/**
 * Declares the text that describes how the patch era is derived.
 */
const val MERGE_DIFF_PATCH_ERA_METHOD = "P90 of patch slot save timestamps (day buckets, end of day)"

/**
 * Read-only dry-run diff of merging base and patch that classifies every chunk
 * slot into exactly one [com.gallenia.orzmc.world.SlotSource] and derives an
 * era-based "revert base to its pre-patch state" reference from the patch's
 * own chunk timestamps.
 *
 * It never writes to base, patch or output. All accumulation is local to a
 * single [compute] call.
 */
object MergeDiff {

    /**
     * Error kinds stored as the second field of OptimizeError: this one tags directory validation
     * failures, and ERR_MCA tags region files that fail to open.
     */
    private const val ERR_INPUT = "Input"
    private const val ERR_MCA = "MCA"

    /**
     * Compute the reverse-patch report for [request] ("what does the patch do to
     * this world, and what would it take to undo that").
     *
     * [options] caps the diff table size (see [MergeDiffOptions]); rows are a
     * capped sample but the aggregates are exact.
     *
     * For every region present in both base and patch, each of the 1024 chunk
     * slots is bucketed by source; BASE slots are scored against an era reference
     * derived purely from the patch's own chunk timestamps.
     */
    fun compute(
        request: MergeRequest,
        options: MergeDiffOptions = MergeDiffOptions()
    ): MergeDiffReport {
        val fs = request.io.fs
        // The record lambda in DiffContext closes over this same list, so errors from every helper
        // end up in the one returned report, including the early returns.
        val errors = mutableListOf<OptimizeError>()

        // Reject aliased dirs: base, patch and output must not overlap.
        if (OverlapGuard.overlaps(fs, request.base, request.output) ||
            OverlapGuard.overlaps(fs, request.patch, request.output) ||
            OverlapGuard.overlaps(fs, request.base, request.patch)
        ) {
            // The error is always filed against the base path, even when the clash is between
            // patch and output.
            recordError(errors, request.base, ERR_INPUT,
                "base, patch and output must be three distinct, non-overlapping directories")
            return MergeDiffReport(errors = errors)
        }
        // Only base and patch must exist; output is used only in the overlap test above.
        if (!fs.isDirectory(request.base) || !fs.isDirectory(request.patch)) {
            recordError(errors, request.base, ERR_INPUT, "base/patch must be existing directories")
            return MergeDiffReport(errors = errors)
        }

        // Keys are relative paths, so a file at the same relative location under both roots (for
        // example region/r.0.0.mca) pairs up as one merged region.
        val baseRegions = regionRels(fs, request.base)
        val patchRegions = regionRels(fs, request.patch)
        // Reference era derived from the patch's own chunk timestamps (90th
        // percentile at day granularity). 0 == unknown (patch empty / unreadable).
        val ctx = DiffContext(
            fs = fs,
            ioFactory = request.io.ioFactory,
            options = options,
            patchEra = patchEraReference(fs, request.io.ioFactory, patchRegions),
            record = { path, kind, msg -> recordError(errors, path, kind, msg) }
        )
        val acc = DiffAccumulator()
        // The key union is a set, so each relative path is visited once. Sorting by string fixes
        // the visiting order, which matters because the row cap keeps whichever rows come first.
        for (rel in (baseRegions.keys + patchRegions.keys).sortedBy { it.toString() }) {
            diffRegion(rel, baseRegions[rel], patchRegions[rel], ctx, acc)
        }

        // The era is exposed as patchEraEpochSeconds; 0 means no positive patch timestamp was
        // found.
        return acc.toReport(ctx.patchEra, errors)
    }

    /**
     * Dispatch one union-relPath region: both present is merged, patch-only is
     * counted as all-PATCH, base-only carries no patch to revert (no counts).
     */
    private fun diffRegion(
        rel: Path,
        basePath: Path?,
        patchPath: Path?,
        ctx: DiffContext,
        acc: DiffAccumulator
    ) {
        when {
            basePath != null && patchPath != null -> {
                acc.mergedRegions += 1
                diffMergedRegion(rel, basePath, patchPath, ctx, acc)
            }
            patchPath != null -> {
                // Every present slot is PATCH (nothing for base to win).
                acc.patchOnlyRegions += 1
                // A patch-only region adds only to the slot count and never to the rows. If it
                // fails to open, openRegion has already recorded the error and nothing is counted.
                openRegion(ctx, patchPath)?.use { pr ->
                    acc.patchSlots += pr.count()
                }
            }
            basePath != null -> {
                // Base-only: no patch contribution to revert.
                acc.baseOnlyRegions += 1
            }
        }
    }

    /**
     * Diff one region present in both sides slot-by-slot. An unreadable patch
     * side counts the base's slots as BASE; an unreadable base side counts the
     * patch's slots as PATCH.
     */
    private fun diffMergedRegion(
        rel: Path,
        basePath: Path,
        patchPath: Path,
        ctx: DiffContext,
        acc: DiffAccumulator
    ) {
        // Normalised to `/` separators (relativize yields `\` on Windows).
        val regionName = rel.toString().replace('\\', '/')
        // The patch is opened first. The base reader is opened inside patchReader.use, so both
        // readers are closed when the diff finishes.
        val patchReader = openRegion(ctx, patchPath)
        if (patchReader == null) {
            // Patch unreadable → base slots count as BASE.
            acc.unreadablePatch.add(regionName)
            // If the base fails to open as well, both sides are only recorded as errors and no
            // slots are counted. The region is still listed in unreadablePatch.
            openRegion(ctx, basePath)?.use { acc.baseSlots += it.count() }
            return
        }
        patchReader.use { pr ->
            val baseReader = openRegion(ctx, basePath)
            if (baseReader == null) {
                // Base unreadable → patch slots count as PATCH.
                acc.unreadableBase.add(regionName)
                // No rows are produced for slots counted this way.
                acc.patchSlots += pr.count()
            } else {
                baseReader.use { br -> diffSlots(regionName, rel, pr, br, ctx, acc) }
            }
        }
    }

    /** Walk all 1024 slots of one region, bucketing each into a source. */
    private fun diffSlots(
        regionName: String,
        rel: Path,
        pr: McaReaderLike,
        br: McaReaderLike,
        ctx: DiffContext,
        acc: DiffAccumulator
    ) {
        // When the file name does not match REGION_RE this is null, and every row for the region
        // gets -1 coordinates.
        val coords = regionCoords(rel)
        val patchEra = ctx.patchEra
        val options = ctx.options
        val limit = options.maxRows
        // The patch takes precedence: a slot is PATCH whenever the patch has a chunk, BASE only
        // when the base alone has one, and EMPTY otherwise.
        for (i in 0 until 1024) {
            val pe = pr.get(i)
            val be = br.get(i)
            when {
                // When both sides hold the slot, the row still carries the base timestamp
                // alongside the patch one.
                pe != null -> {
                    // Patch slot present → PATCH.
                    acc.patchSlots += 1
                    // PATCH and EMPTY rows are optional, but BASE rows are always sampled, subject
                    // only to the cap.
                    if (options.includePatchRows && !acc.rowLimitReached(limit)) {
                        acc.rows += slotRow(
                            regionName, coords, i, SlotSource.PATCH,
                            baseTime = be?.modifiedTime(), patchTime = pe.modifiedTime(), revert = null
                        )
                    }
                }
                be != null -> {
                    acc.baseSlots += 1
                    val baseTime = be.modifiedTime()
                    // The cap check happens only when a row is about to be added. Counters keep
                    // growing after the cap, which is why the aggregates stay exact.
                    if (!acc.rowLimitReached(limit)) {
                        acc.rows += slotRow(
                            regionName, coords, i, SlotSource.BASE,
                            baseTime = baseTime, patchTime = null,
                            revert = revert(baseTime, patchEra)
                        )
                    }
                }
                else -> {
                    acc.emptySlots += 1
                    if (options.includeEmptyRows && !acc.rowLimitReached(limit)) {
                        acc.rows += slotRow(
                            regionName, coords, i, SlotSource.EMPTY,
                            baseTime = null, patchTime = null, revert = null
                        )
                    }
                }
            }
        }
    }

    /**
     * BASE-slot revert age (seconds). Only meaningful when both the slot's base
     * timestamp and the patch-era reference are known; otherwise `null`.
     */
    private fun revert(baseTime: Int, patchEra: Long): Long? =
        if (patchEra > 0L && baseTime > 0) patchEra - baseTime else null

    /**
     * Build one diff row, deriving the absolute chunk coordinates from the
     * region coords and the 32x32 slot layout (absX=rx*32+slot%32,
     * absZ=ry*32+slot/32); -1 when the region coords are unknown.
     */
    private fun slotRow(
        region: String,
        coords: Pair<Int, Int>?,
        slot: Int,
        source: SlotSource,
        baseTime: Int?,
        patchTime: Int?,
        revert: Long?
    ): SlotDiffRow {
        // Worked example: for region r.-1.2.mca and slot 33, absX = -1*32 + 33%32 = -31 and absZ =
        // 2*32 + 33/32 = 65.
        val absX = coords?.let { it.first * 32 + slot % 32 } ?: -1
        val absZ = coords?.let { it.second * 32 + slot / 32 } ?: -1
        return SlotDiffRow(region, slot, absX, absZ, source, baseTime, patchTime, revert)
    }

    /**
     * Open [path] as a validated MCA reader, recording and returning `null`
     * for an absent/corrupted/unreadable file — the caller treats `null` as
     * "side unreadable".
     */
    private fun openRegion(ctx: DiffContext, path: Path): McaReaderLike? {
        return try {
            // The file must pass the validity check before it is opened, and any exception thrown
            // by the check or by openReader is caught below and recorded.
            if (ctx.fs.isRegularFile(path) && McaUtils.isValidMca(ctx.fs, path)) {
                ctx.ioFactory.openReader(ctx.fs, path)
            } else {
                ctx.record(path, ERR_MCA, "MCA file is corrupted or incomplete")
                null
            }
        } catch (e: Exception) {
            ctx.record(path, ERR_MCA, "Failed to read MCA file: ${e.message}")
            null
        }
    }

    /**
     * Picks up .mca files at any depth whose parent directory is named exactly "region". The map
     * value is the absolute path and the key is that path relative to root.
     */
    private fun regionRels(fs: FileSystem, root: Path): Map<Path, Path> =
        fs.walk(root)
            .filter {
                fs.isRegularFile(it) && it.fileName?.toString()?.endsWith(".mca") == true &&
                    it.parent?.fileName?.toString() == "region"
            }
            .associateBy { root.relativize(it) }

    private fun regionCoords(rel: Path): Pair<Int, Int>? {
        // Worked example: "r.-3.7.mca" gives (-3, 7).
        val name = rel.fileName?.toString() ?: return null
        val m = REGION_RE.matcher(name)
        if (!m.find()) return null
        // toIntOrNull returns null for digit runs outside the Int range, so such files get unknown
        // coordinates rather than throwing.
        val rx = m.group(1).toIntOrNull() ?: return null
        val ry = m.group(2).toIntOrNull() ?: return null
        return rx to ry
    }

    /**
     * Choose ONE patch-era reference from the patch's own chunk timestamps via
     * a day histogram: the end-of-day (epoch) of the day at which the cumulative
     * count, oldest first, reaches 90% of all positive timestamps, or `0` if the
     * patch is empty/unreadable.
     */
    private fun patchEraReference(
        fs: FileSystem,
        ioFactory: McaIOFactory,
        patchRegions: Map<Path, Path>
    ): Long {
        // Keys are not ordered here; they are sorted before the cumulative walk below.
        val buckets = HashMap<Long, Long>() // day -> chunk count
        var total = 0L
        for (path in patchRegions.values) {
            try {
                // Unlike openRegion, failures here are skipped silently and do not appear in the
                // report's errors.
                if (!fs.isRegularFile(path) || !McaUtils.isValidMca(fs, path)) continue
                ioFactory.openReader(fs, path).use { r ->
                    for (e in r.entries()) {
                        // Timestamps of zero or below count as unknown and are left out of both
                        // the total and the histogram.
                        val t = e.modifiedTime().toLong()
                        if (t <= 0L) continue
                        total += 1
                        // Integer division groups each positive timestamp into its UTC epoch day.
                        val day = t / SECONDS_PER_DAY
                        buckets[day] = (buckets[day] ?: 0L) + 1L
                    }
                }
            } catch (_: Exception) {
                // Unreadable patch region contributes nothing to the reference.
            }
        }
        if (total == 0L) return 0L
        // 90% of all timestamps, rounded up. Walking days old->new; the first day
        // whose cumulative total reaches it is the cutoff.
        val threshold = (total * 90 + 99) / 100
        var acc = 0L
        for (day in buckets.keys.sorted()) {
            acc += buckets.getValue(day)
            // Worked example: day 100 has 3 chunks, day 101 has 6 and day 102 has 1. The threshold
            // is 9 and the running sums are 3 and then 9, so the result is 102*86400 = 8812800.
            if (acc >= threshold) {
                // Era reference = end of this day.
                return (day + 1) * SECONDS_PER_DAY
            }
        }
        // Unreachable when total > 0 / threshold >= 1.
        return 0L
    }

    /**
     * The path is stored as its string form, so any later consumer sees it as text only.
     */
    private fun recordError(errors: MutableList<OptimizeError>, path: Path, kind: String, msg: String) {
        errors.add(OptimizeError(path.toString(), kind, msg))
    }

    // Accumulator for compute(): exact aggregates plus a capped sample of rows.
    private class DiffAccumulator {
        /**
         * The three slot counters split every counted slot into exactly one source; the region
         * counters below count dispatch branches.
         */
        var patchSlots = 0L
        var baseSlots = 0L
        var emptySlots = 0L
        var mergedRegions = 0L
        var patchOnlyRegions = 0L
        var baseOnlyRegions = 0L
        /**
         * Normalised region names (with / separators) of merged regions whose side failed to open.
         */
        val unreadablePatch = mutableListOf<String>()
        val unreadableBase = mutableListOf<String>()
        val rows = mutableListOf<SlotDiffRow>()
        /**
         * This flag is set only when a row is attempted after the cap is reached. Collecting
         * exactly maxRows rows with no later candidate leaves it false.
         */
        var truncated = false

        /** True once [limit] rows are collected (sets [truncated]); 0 = unlimited. */
        fun rowLimitReached(limit: Int): Boolean =
            limit > 0 && rows.size >= limit && run { truncated = true; true }

        /**
         * The lists are handed to the report as they are, without copying.
         */
        fun toReport(patchEra: Long, errors: List<OptimizeError>): MergeDiffReport =
            MergeDiffReport(
                patchSlots = patchSlots,
                baseSlots = baseSlots,
                emptySlots = emptySlots,
                mergedRegions = mergedRegions,
                patchOnlyRegions = patchOnlyRegions,
                baseOnlyRegions = baseOnlyRegions,
                unreadablePatchRegions = unreadablePatch,
                unreadableBaseRegions = unreadableBase,
                patchEraEpochSeconds = patchEra,
                rows = rows,
                rowsTruncated = truncated,
                errors = errors
            )
    }

    // Read-only state threaded through the diff helpers.
    private class DiffContext(
        val fs: FileSystem,
        val ioFactory: McaIOFactory,
        val options: MergeDiffOptions,
        val patchEra: Long,
        val record: (Path, String, String) -> Unit
    )

    /**
     * find() with the $ anchor matches at the end of the file name, so text before "r." is
     * tolerated.
     */
    private val REGION_RE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca$")
    /**
     * Seconds per day, used both to bucket timestamps and to turn a day index back into an
     * end-of-day epoch value.
     */
    private const val SECONDS_PER_DAY = 86_400L
}
