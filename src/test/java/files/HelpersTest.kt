/*
 * Checks kotlin.io's File.writeBytes and File.extension, the bounds of
 * ThreadLocalRandomProvider.nextInt, and ThrowableSuppressor.addSuppressed.
 */
package files

import app.suppression.ThrowableSuppressor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import random.ThreadLocalRandomProvider
import java.io.File

class HelpersTest {

    @Test
    fun writeBytesReplacesContentAndExtensionTakesTheLastPart() {
        val file = File.createTempFile("helpers", ".tar.gz")
        file.writeBytes(byteArrayOf(1, 2, 3))
        file.writeBytes(byteArrayOf(9))
        assertArrayEquals(byteArrayOf(9), file.readBytes())
        // extension is the text after the last dot, so a .tar.gz temp file gives gz.
        assertEquals("gz", file.extension)
        assertEquals("", File("noext").extension)
        file.delete()
    }

    @Test
    fun threadLocalRandomDrawsInRange() {
        // With 200 draws from the three values 5, 6 and 7 (8 is excluded), a value going undrawn
        // is very unlikely.
        val values = List(200) { ThreadLocalRandomProvider().nextInt(5, 8) }
        assertEquals(setOf(5, 6, 7), values.toSet())
    }

    @Test
    fun suppressorAttachesTheSuppressedException() {
        val cause = IllegalStateException("cause")
        val other = RuntimeException("other")
        ThrowableSuppressor().addSuppressed(cause, other)
        assertEquals(listOf(other), cause.suppressed.toList())
    }
}
