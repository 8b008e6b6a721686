/*
 * Merges a patch world into a base world and writes the result to output. The directories are
 * refused as MergeDiff.compute refuses them. A region file present on both sides is merged slot by
 * slot, the patch's chunk winning, and the same slots of its entities/ and poi/ siblings follow the
 * side the chunk came from. Every other base file is then copied, and every other patch file laid
 * over the copies. The slot counts are counted as MergeDiff counts them.
 */
package com.gallenia.orzmc.world

import com.gallenia.orzmc.mca.McaEntry
import java.nio.file.Path

/**
 * 默认合并引擎。
 */
object DefaultMerger : MergeEngine {

    /** Error kinds, the same as MergeDiff's. */
    private const val ERR_INPUT = "Input"
    private const val ERR_MCA = "MCA"

    /** Folders beside `region` whose files of the same name hold a chunk's entities and POI. */
    private const val ENTITIES = "entities"
    private const val POI = "poi"

    override fun run(request: MergeRequest): MergeReport {
        val fs = request.io.fs
        val acc = MergeAccumulator(request)
        if (OverlapGuard.overlaps(fs, request.base, request.output) ||
            OverlapGuard.overlaps(fs, request.patch, request.output) ||
            OverlapGuard.overlaps(fs, request.base, request.patch)
        ) {
            acc.record(request.base, ERR_INPUT,
                "base, patch and output must be three distinct, non-overlapping directories")
            return acc.toReport()
        }
        if (!fs.isDirectory(request.base) || !fs.isDirectory(request.patch)) {
            acc.record(request.base, ERR_INPUT, "base/patch must be existing directories")
            return acc.toReport()
        }

        val baseFiles = files(fs, request.base)
        val patchFiles = files(fs, request.patch)
        val merged = baseFiles.filter { (rel, path) -> rel in patchFiles && isRegion(path) }.keys
        val handled = merged.flatMap { listOf(it, linked(it, ENTITIES), linked(it, POI)) }.toSet()
        for (rel in merged.sortedBy { it.toString() }) {
            acc.mergeRegion(rel, baseFiles, patchFiles)
        }
        for ((rel, path) in baseFiles) {
            if (rel in handled) continue
            fs.copy(path, request.output.resolve(rel))
            acc.copiedFiles += 1
        }
        for ((rel, path) in patchFiles) {
            if (rel in handled) continue
            // A patch-only region adds its slots, as in MergeDiff, and is laid over like any file.
            if (isRegion(path) && rel !in baseFiles) {
                acc.openRegion(path)?.use { acc.patchSlots += it.count() }
            }
            fs.copy(path, request.output.resolve(rel))
            acc.overlayFiles += 1
        }
        return acc.toReport()
    }

    /** Regular files under [root], keyed by their path relative to it. */
    private fun files(fs: FileSystem, root: Path): Map<Path, Path> =
        fs.walk(root).filter { fs.isRegularFile(it) }.associateBy { root.relativize(it) }

    /** An .mca file whose parent folder is named "region", as MergeDiff picks them. */
    private fun isRegion(path: Path): Boolean =
        path.fileName?.toString()?.endsWith(".mca") == true && path.parent?.fileName?.toString() == "region"

    /** The file of the same name in [folder] beside a region's `region` folder. */
    private fun linked(rel: Path, folder: String): Path = rel.parent.resolveSibling(folder).resolve(rel.fileName)

    // Counters and errors of one run() call.
    private class MergeAccumulator(val request: MergeRequest) {
        val fs = request.io.fs
        var mergedRegions = 0L
        var copiedFiles = 0L
        var patchSlots = 0L
        var baseSlots = 0L
        var linkedEntities = 0L
        var linkedPoi = 0L
        var overlayFiles = 0L
        val errors = mutableListOf<OptimizeError>()

        /** Records the error in the report and hands it to hooks.onError when set. */
        fun record(path: Path, kind: String, msg: String) {
            val error = OptimizeError(path.toString(), kind, msg)
            errors.add(error)
            request.hooks.onError?.invoke(error)
        }

        /** Opens [path] as MergeDiff does; null (error recorded) when it is unreadable. */
        fun openRegion(path: Path): McaReaderLike? {
            return try {
                if (fs.isRegularFile(path) && McaUtils.isValidMca(fs, path)) {
                    request.io.ioFactory.openReader(fs, path)
                } else {
                    record(path, ERR_MCA, "MCA file is corrupted or incomplete")
                    null
                }
            } catch (e: Exception) {
                record(path, ERR_MCA, "Failed to read MCA file: ${e.message}")
                null
            }
        }

        /**
         * Each slot takes the patch's chunk when the patch has one, else the base's; an unreadable
         * side has no chunks. The entities and POI slots then follow the side in [sources].
         */
        fun mergeRegion(rel: Path, baseFiles: Map<Path, Path>, patchFiles: Map<Path, Path>) {
            mergedRegions += 1
            val sources = Array(1024) { SlotSource.EMPTY }
            withReaders(baseFiles[rel], patchFiles[rel]) { br, pr ->
                writeSlots(rel) { i ->
                    pr?.get(i)?.also { sources[i] = SlotSource.PATCH; patchSlots += 1 }
                        ?: br?.get(i)?.also { sources[i] = SlotSource.BASE; baseSlots += 1 }
                }
            }
            linkedEntities += linkSlots(linked(rel, ENTITIES), sources, baseFiles, patchFiles)
            linkedPoi += linkSlots(linked(rel, POI), sources, baseFiles, patchFiles)
        }

        /** Writes each slot of [rel] from the side its chunk came from; returns the slots written. */
        private fun linkSlots(
            rel: Path,
            sources: Array<SlotSource>,
            baseFiles: Map<Path, Path>,
            patchFiles: Map<Path, Path>
        ): Long {
            var written = 0L
            withReaders(baseFiles[rel], patchFiles[rel]) { br, pr ->
                written = writeSlots(rel) { i ->
                    when (sources[i]) {
                        SlotSource.PATCH -> pr?.get(i)
                        SlotSource.BASE -> br?.get(i)
                        SlotSource.EMPTY -> null
                    }
                }
            }
            return written
        }

        /** Opens whichever side exists (patch first, as MergeDiff does) and closes both after [block]. */
        private fun withReaders(base: Path?, patch: Path?, block: (McaReaderLike?, McaReaderLike?) -> Unit) {
            val pr = patch?.let { openRegion(it) }
            val br = base?.let { openRegion(it) }
            try {
                block(br, pr)
            } finally {
                pr?.close()
                br?.close()
            }
        }

        /**
         * Writes the entry [slot] picks for each of the 1024 slots to output/[rel]; the file is
         * created only once a slot is written. Returns the number of slots written.
         */
        private fun writeSlots(rel: Path, slot: (Int) -> McaEntry?): Long {
            val path = request.output.resolve(rel)
            val holder = WriterHolder()
            var written = 0L
            for (i in 0 until 1024) {
                val entry = slot(i) ?: continue
                holder.writer(fs, request.io.ioFactory, path, request.io.syncOnFinalize).writeEntry(entry)
                written += 1
            }
            holder.writerOrNull()?.let { writer ->
                try {
                    writer.finalizeFile()
                } catch (e: Exception) {
                    record(path, ERR_MCA, "Failed to write MCA file: ${e.message}")
                } finally {
                    writer.close()
                }
            }
            return written
        }

        fun toReport(): MergeReport = MergeReport(
            mergedRegions = mergedRegions,
            copiedFiles = copiedFiles,
            patchSlots = patchSlots,
            baseSlots = baseSlots,
            linkedEntities = linkedEntities,
            linkedPoi = linkedPoi,
            overlayFiles = overlayFiles,
            errors = errors
        )
    }
}
