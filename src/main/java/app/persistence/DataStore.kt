/*
 * Defines typed get and put pairs over string keys, plus removal of many keys at once, so the
 * SDK's storage can be backed by different implementations.
 */
package app.persistence

/**
 * The SDK's key-value store. A get returns the given default when the key holds no value.
 */
interface DataStore {
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String?)
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun removeKeys(keys: Collection<String>)
}
