/*
 * Overwrites a file with the given bytes and closes the stream even if writing fails.
 */
package files

import java.io.File
import java.io.FileOutputStream

fun File.writeBytes(array: ByteArray) {
    FileOutputStream(this).use {
        it.write(array)
    }
}
