/*
 * Gives the text after the last dot in a file name: "a.tar.gz" gives "gz" and "README" gives "".
 */
package files

import java.io.File

val File.extension: String get() = name.substringAfterLast('.', "")
