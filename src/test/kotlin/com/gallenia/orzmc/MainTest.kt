/*
 * The command-line start as a user types it.
 */
package com.gallenia.orzmc

import com.gallenia.orzmc.world.region
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files

class MainTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun dryRunWritesTheChosenFormatAndWrongUsageExitsTwo() {
        val root = tmp.root.toPath()
        // The base holds slot 1 and the patch holds slot 0, both saved at 86400.
        region(root.resolve("base/region/r.0.0.mca"), 1, 1 to 86400)
        region(root.resolve("patch/region/r.0.0.mca"), 2, 0 to 86400)
        val report = root.resolve("diff.json")
        val paths = listOf("base", "patch", "out").map { root.resolve(it).toString() }

        val code = cli((listOf("merge") + paths + listOf("--dry-run", "--diff-patch-rows",
            "--diff-format", "json", "--diff-out", report.toString())).toTypedArray())

        assertEquals(0, code)
        // With --diff-patch-rows the JSON holds two "source" keys, one for each filled slot.
        assertEquals(2, Regex("\"source\":").findAll(Files.readString(report)).count())
        // A dry run must not create the output folder.
        assertFalse(Files.exists(root.resolve("out")))
        // A non-numeric --diff-limit gives exit code 2.
        assertEquals(2, cli((listOf("merge") + paths + "--diff-limit" + "many").toTypedArray()))
    }
}
