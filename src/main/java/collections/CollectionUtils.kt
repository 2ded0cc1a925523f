/*
 * Copies an IntArray into a new read-only List<Int>, callable statically from Java.
 */
package collections

object CollectionUtils {
    @JvmStatic
    fun toIntList(values: IntArray): List<Int> = values.toList()
}
