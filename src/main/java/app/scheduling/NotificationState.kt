/*
 * Keeps a notification's title, body and two icon ids in memory, each tied to its own data store
 * key. Each setter changes the in-memory value first, so the matching getter returns it at once,
 * and then launches the write to the store.
 */
package app.scheduling

import app.services.Scopes
import app.services.asyncInit

import app.persistence.DataStore

// Values are loaded from the data store asynchronously; setters persist them in the background.
class NotificationState(private val dataStore: DataStore) {
    /**
     * The title reads as null when the key holds nothing.
     */
    private val titleState = asyncInit { dataStore.getString("notification_title", null) }
    private val bodyState = asyncInit { dataStore.getString("notification_body", null) }
    /**
     * An icon id reads as -1 when none has been stored.
     */
    private val largeIconState = asyncInit { dataStore.getInt("large_icon_id", -1) }
    private val smallIconState = asyncInit { dataStore.getInt("small_icon_id", -1) }

    private var _title by titleState
    private var _body by bodyState
    private var _largeIcon by largeIconState
    private var _smallIcon by smallIconState

    fun setTitle(value: String?) {
        // Because memory is updated before the write is launched, getTitle returns the new value
        // even if the store write has not run yet.
        _title = value
        Scopes.launchOnDefault {
            dataStore.putString("notification_title", value)
        }
    }
    fun getTitle() = _title

    fun setBody(value: String?) {
        _body = value
        Scopes.launchOnDefault {
            dataStore.putString("notification_body", value)
        }
    }
    fun getBody() = _body

    fun setLargeIcon(value: Int) {
        _largeIcon = value
        Scopes.launchOnDefault {
            dataStore.putInt("large_icon_id", value)
        }
    }
    fun getLargeIcon() = _largeIcon

    fun setSmallIcon(value: Int) {
        _smallIcon = value
        Scopes.launchOnDefault {
            dataStore.putInt("small_icon_id", value)
        }
    }
    fun getSmallIcon() = _smallIcon
}
