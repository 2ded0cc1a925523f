package defaults

import com.dranetec.sdk.utils.DraneTecInitProvider

/**
 * Default values held in the SDK's resources.
 */
object DefaultValues {
    /** The integer resource [resId]. */
    @JvmStatic
    fun resolve(resId: Int): Int = DraneTecInitProvider.applicationContext.resources.getInteger(resId)
}
