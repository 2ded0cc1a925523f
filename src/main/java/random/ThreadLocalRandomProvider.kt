/*
 * Supplies each calling thread its own ThreadLocalRandom as the provider's Random.
 */
package random

import randombase.RandomProvider
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {

    override fun createRandom(): Random = ThreadLocalRandom.current()

}
