/*
 * Merge, dry run and refusals on small worlds written with the project's own region writer.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.mca.McaEntry
import com.gallenia.orzmc.patterns.ChunkPattern
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import java.nio.file.Path

/** Writes a region file whose slot i holds payload [tag, i] saved at the given time. */
internal fun region(path: Path, tag: Int, vararg slotTimes: Pair<Int, Int>) {
    // Written without sync, through the same writer the merge uses.
    val writer = DefaultMcaIOFactory().createWriter(RealFileSystem, path, false)
    // Each payload is [tag, slot], so data[0] tells a test which side a chunk came from. The
    // compression byte 2 is only stored, never decoded.
    for ((slot, time) in slotTimes) writer.writeEntry(McaEntry(slot, time, 2, byteArrayOf(tag.toByte(), slot.toByte())))
    writer.finalizeFile()
    writer.close()
}

/**
 * The caller closes the reader, as the tests do with use.
 */
private fun read(path: Path): McaReaderLike = DefaultMcaIOFactory().openReader(RealFileSystem, path)

class WorldMergerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // Lazy, because the TemporaryFolder root exists only once the rule has run before the test.
    private val base by lazy { tmp.root.toPath().resolve("base") }
    private val patch by lazy { tmp.root.toPath().resolve("patch") }
    private val out by lazy { tmp.root.toPath().resolve("out") }

    @Test
    fun mergeTakesPatchChunksLinksEntitiesCopiesFilesAndMatchesDryRun() {
        region(base.resolve("region/r.0.0.mca"), 1, 0 to 10, 1 to 10)
        region(base.resolve("entities/r.0.0.mca"), 1, 0 to 10, 1 to 10)
        region(patch.resolve("region/r.0.0.mca"), 2, 0 to 20, 2 to 20)
        region(patch.resolve("entities/r.0.0.mca"), 2, 0 to 20, 1 to 20)
        Files.writeString(base.resolve("level.dat"), "base")
        Files.writeString(patch.resolve("level.dat"), "patch")
        Files.writeString(base.resolve("only.txt"), "kept")
        val request = MergeRequest(base, patch, out)
        // The dry run goes first, so it sees the inputs before any output exists.
        val diff = WorldMerger.dryRun(request)

        val report = WorldMerger.run(request)

        read(out.resolve("region/r.0.0.mca")).use { r ->
            assertEquals(listOf(2, 1, 2), (0..2).map { r.get(it)!!.data[0].toInt() })
            assertEquals(3, r.count())
        }
        // Slot 1's chunk came from the base, so its entities do too, though the patch has some.
        read(out.resolve("entities/r.0.0.mca")).use { r ->
            assertEquals(listOf(2, 1), (0..1).map { r.get(it)!!.data[0].toInt() })
        }
        assertEquals("patch", Files.readString(out.resolve("level.dat")))
        assertEquals("kept", Files.readString(out.resolve("only.txt")))
        // copiedFiles is 2 (the base level.dat and only.txt), and overlayFiles is 1 (the patch
        // level.dat). The region and entities files are merged, not copied. patchSlots counts
        // slots 0 and 2.
        assertEquals(MergeReport(mergedRegions = 1, copiedFiles = 2, patchSlots = 2, baseSlots = 1,
            linkedEntities = 2, overlayFiles = 1), report)
        assertEquals(diff.patchSlots to diff.baseSlots, report.patchSlots to report.baseSlots)
    }

    @Test
    fun dryRunCountsSlotsDerivesPatchEraAndWritesEveryFormat() {
        // The worked example of patchEraReference: 3 chunks on day 100, 6 on day 101, 1 on day 102.
        val days = listOf(100, 100, 100, 101, 101, 101, 101, 101, 101, 102)
        // Slots 0 to 9 are saved at the start of the listed days.
        region(patch.resolve("region/r.0.0.mca"), 2, *days.mapIndexed { i, d -> i to d * 86400 }.toTypedArray())
        // Base slot 0 is covered by patch slot 0. Base slot 20 is saved at 7948800 and is the only
        // base-only slot, so emptySlots is 1024 − 10 − 1 = 1013.
        region(base.resolve("region/r.0.0.mca"), 1, 0 to 1, 20 to 8812800 - 864000)

        val report = WorldMerger.dryRun(MergeRequest(base, patch, out))

        assertEquals(listOf(10L, 1L, 1013L), listOf(report.patchSlots, report.baseSlots, report.emptySlots))
        // 8812800 is 102 × 86400, the start of day 102.
        assertEquals(8812800L, report.patchEraEpochSeconds)
        // 864000 equals 8812800 − 7948800, ten days of 86400 s. The CSV line below ends in 10.0.
        assertEquals(listOf(SlotDiffRow("region/r.0.0.mca", 20, 20, 0, SlotSource.BASE, 7948800, null, 864000)),
            report.rows)
        val csv = tmp.root.toPath().resolve("d/diff.csv")
        MergeDiffIO.write(report, csv, "csv")
        // 7948800 / 86400 is day 92 after the epoch, which is 1970-04-03.
        assertEquals("region/r.0.0.mca,20,20,0,BASE,7948800,1970-04-03T00:00:00Z,,,864000,10.0",
            Files.readAllLines(csv)[1])
        assertTrue(MergeDiffIO.toJson(report).contains("\"patchEraEpochSeconds\":8812800,\"patchEraUtc\":\"1970-04-13T00:00:00Z\""))
        assertTrue(MergeDiffIO.toText(report).contains("patchSlots=10  baseSlots(revert to older copy)=1  emptySlots=1013"))
        assertFalse(Files.exists(out))
    }

    @Test
    fun overlappingOrMissingDirectoriesAreRefusedAndNothingIsWritten() {
        // The patch exists but is empty, so only the bad output path or the missing base causes a
        // refusal.
        Files.createDirectories(patch)
        region(base.resolve("region/r.0.0.mca"), 1, 0 to 1)
        val errors = mutableListOf<OptimizeError>()
        val hooks = Hooks(onError = { errors += it })

        // The first request has its output inside the base, an overlap. The second has a base that
        // is not a directory. Each yields one Input error, which the onError hook also receives.
        val inside = WorldMerger.run(MergeRequest(base, patch, base.resolve("out"), hooks = hooks))
        val missing = WorldMerger.run(MergeRequest(tmp.root.toPath().resolve("none"), patch, out, hooks = hooks))

        assertEquals(listOf("Input", "Input"), (inside.errors + missing.errors).map { it.kind })
        assertEquals(inside.errors + missing.errors, errors)
        assertFalse(Files.exists(base.resolve("out")) || Files.exists(out))
        assertEquals("Input", WorldMerger.dryRun(MergeRequest(base, patch, base.resolve("out"))).errors.single().kind)
    }

    @Test
    fun truncatedBaseRegionIsAnMcaErrorAndOnlyPatchSlotsAreWritten() {
        region(patch.resolve("region/r.0.0.mca"), 2, 3 to 1)
        val bad = base.resolve("region/r.0.0.mca")
        region(bad, 1, 0 to 1, 1 to 1)
        // Slots 0 and 1 sit in sectors 2 and 3, ending at byte 16384. Cutting the file to 9000
        // bytes keeps the tables but lets the location table point past the end.
        Files.write(bad, Files.readAllBytes(bad).copyOf(9000))
        val request = MergeRequest(base, patch, out)

        val diff = WorldMerger.dryRun(request)
        val report = WorldMerger.run(request)

        assertEquals(OptimizeError(bad.toString(), "MCA", "MCA file is corrupted or incomplete"), report.errors.single())
        assertEquals(listOf("region/r.0.0.mca"), diff.unreadableBaseRegions)
        assertEquals(listOf(1L, 0L), listOf(diff.patchSlots, diff.baseSlots))
        assertEquals(listOf(1L, 0L), listOf(report.patchSlots, report.baseSlots))
        // With the base unreadable, only patch slot 3 reaches the output.
        read(out.resolve("region/r.0.0.mca")).use { assertEquals(listOf(3), it.entries().map { e -> e.index }) }
    }

    @Test
    fun rowCapSetsTruncatedOnlyWhenARowIsDropped() {
        // Patch rows are off by default, so only base slots 1 and 2 give rows. A cap of 1 drops
        // one row, while a cap of 2 fits both exactly.
        region(patch.resolve("region/r.0.0.mca"), 2, 0 to 1)
        region(base.resolve("region/r.0.0.mca"), 1, 1 to 1, 2 to 1)
        val request = MergeRequest(base, patch, out)

        val capped = WorldMerger.dryRun(request, MergeDiffOptions(maxRows = 1))
        val exact = WorldMerger.dryRun(request, MergeDiffOptions(maxRows = 2))

        assertEquals(1 to true, capped.rows.size to capped.rowsTruncated)
        assertEquals(2 to false, exact.rows.size to exact.rowsTruncated)
        // The slot count is not limited by the row cap.
        assertEquals(2L, capped.baseSlots)
    }

    @Test
    fun jsonEscapesQuotesAndControlCharactersInRegionPaths() {
        val dim = "odd\"dim\t"
        region(patch.resolve("$dim/region/r.0.0.mca"), 2, 0 to 1)
        region(base.resolve("$dim/region/r.0.0.mca"), 1, 1 to 1)

        val json = MergeDiffIO.toJson(WorldMerger.dryRun(MergeRequest(base, patch, out)))

        assertTrue(json, json.contains("\"region\":\"odd\\\"dim\\u0009/region/r.0.0.mca\""))
    }

    @Test
    fun writtenRegionReadsBackSlotsTimestampsAndMultiSectorPayloads() {
        val path = tmp.root.toPath().resolve("r.0.0.mca")
        // 9000 bytes plus 5 need 3 sectors, so this chunk spans several sectors.
        val big = ByteArray(9000) { it.toByte() }
        val writer = DefaultMcaIOFactory().createWriter(RealFileSystem, path)
        // Slots are written out of order; entries() must return them in slot order.
        writer.writeEntry(McaEntry(1023, 77, 1, big))
        writer.writeEntry(McaEntry(0, 5, 2, byteArrayOf(9)))
        writer.finalizeFile()
        writer.close()

        read(path).use { r ->
            assertEquals(listOf(0 to 5, 1023 to 77), r.entries().map { it.index to it.modifiedTime() })
            assertArrayEquals(big, r.get(1023)!!.data)
            assertEquals(1.toByte(), r.get(1023)!!.compression)
            assertNull(r.get(1))
        }
        // Slot 0 takes sector 2, and slot 1023 takes sectors 3 to 5. The file ends at 6 × 4096 =
        // 24576 bytes, exactly where the table says, so it is valid.
        assertTrue(McaUtils.isValidMca(RealFileSystem, path))
    }

    @Test
    fun buildersCopyEveryFieldOfTheirBase() {
        // Each builder started from an instance must build an equal instance.
        val filter = FilterOptions(1L, true, true, listOf(object : ChunkPattern {}))
        val io = IOOptions(syncOnFinalize = false)
        val hooks = Hooks(onError = {}, reportSink = object : ReportSink {}, metricsSink = object : MetricsSink {})

        assertEquals(filter, FilterOptionsBuilder(filter).build())
        assertEquals(io, IOOptionsBuilder(io).build())
        assertEquals(hooks, HooksBuilder(hooks).build())
    }
}
