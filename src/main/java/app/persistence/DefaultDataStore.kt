/*
 * Backs DataStore with one private SharedPreferences file, and every write goes through apply. A
 * single instance is cached for the application context and replaced when a different context is
 * seen.
 */
package app.persistence

import android.content.Context
import android.content.SharedPreferences

/**
 * [DataStore] over the app's SharedPreferences file for the SDK.
 */
class DefaultDataStore private constructor(
    private val context: Context,
    private val prefs: SharedPreferences
) : DataStore {

    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    /**
     * apply updates memory at once and disk later, so a get straight after a put sees the new
     * value. Putting a null string removes the key, so the next get returns its default.
     */
    override fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * All removals share one editor and are applied together.
     */
    override fun removeKeys(keys: Collection<String>) {
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        private const val PREFS_NAME = "com.dranetec.sdk.prefs"
        /**
         * Only the latest instance is kept, and a call with a different application context
         * replaces it.
         */
        private var instance: DefaultDataStore? = null

        /**
         * One store per application context; a new application context gets its own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DefaultDataStore {
            // Falls back to the given context when it has no application context, and the cache is
            // then keyed on that context.
            val appContext = context.applicationContext ?: context
            // The === comparison is by identity. On a mismatch a new store is built over the same
            // prefs file.
            return instance?.takeIf { it.context === appContext }
                ?: DefaultDataStore(appContext, appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
                    .also { instance = it }
        }
    }
}
