package app.db

import app.persistence.DataStore

/**
 * The store the account keeps its values in: the app-wide [DataStore].
 */
class PersistentStore(dataStore: DataStore) : DataStore by dataStore
