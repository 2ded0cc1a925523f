/*
 * Adapts java.util.Random sources to Kotlin's Random through nextBits alone.
 */
package randombase

import kotlin.random.Random

/**
 * A Kotlin [Random] that draws every value from the java.util.Random that [createRandom] gives at
 * that moment.
 */
abstract class RandomProvider : Random() {

    abstract fun createRandom(): java.util.Random

    /**
     * Example: bitCount 8 keeps the top 8 bits of a fresh nextInt. For 0, the mask (-0) shr 31 is
     * zero, which matters because ushr 32 would shift nothing.
     */
    override fun nextBits(bitCount: Int): Int =
        createRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
