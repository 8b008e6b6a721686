/*
 * InhabitedTime from hand-made chunk NBT.
 */
package com.gallenia.orzmc.mca

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class ChunkNbtScannerTest {
    /** root { Status: "full", Level { xPos: 1, <long name>: 42 } } */
    private fun chunk(longName: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // Tag ids follow NBT: 10 compound, 8 string, 3 int, 4 long, 0 end. writeUTF writes the
            // 2-byte length-prefixed names that NBT uses.
            writeByte(10); writeUTF("")
            writeByte(8); writeUTF("Status"); writeUTF("full")
            writeByte(10); writeUTF("Level")
            writeByte(3); writeUTF("xPos"); writeInt(1)
            writeByte(4); writeUTF(longName); writeLong(42)
            // The first end tag closes Level and the second closes the root.
            writeByte(0)
            writeByte(0)
        }
        return bytes.toByteArray()
    }

    @Test
    fun findsAbsentAndMalformed() {
        assertEquals(42L, ChunkNbtScanner.findInhabitedTime(chunk("InhabitedTime")))
        assertEquals(ChunkNbtScanner.ScanResult.Absent, ChunkNbtScanner.scan(chunk("LastUpdate").inputStream()))
        // The root header takes 3 bytes, Status 15 and the Level header 8, so 30 bytes stop 4
        // bytes into the xPos entry. The scanner must report Malformed, and findInhabitedTime must
        // return null.
        val cut = chunk("InhabitedTime").copyOf(30)
        assertTrue(ChunkNbtScanner.scan(cut.inputStream()) is ChunkNbtScanner.ScanResult.Malformed)
        assertNull(ChunkNbtScanner.findInhabitedTime(cut))
    }
}
