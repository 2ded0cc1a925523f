/*
 * Keeps one account's publishable key, the derived device id, the device name, metadata, push
 * token, registered device hash and auth token as keys in a PersistentStore. getInstance hands out
 * one shared repository and builds a new one when it is passed a different store object. create
 * has to run before the device id and the key-based checks mean anything, and it wipes the cached
 * token and device hash when the key changes. Every getter reads the store afresh, and only the
 * store reference is held in memory.
 */
package app.config;

import app.db.PersistentStore;
import app.services.OsApis;

/**
 * The account of one publishable key and this device's identity in it. Every value is kept in the
 * store, so all holders of a repository over the same store see the same account.
 */
public class AccountRepository {

    private static final String KEY_PUBLISHABLE_KEY = "publishable_key";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_METADATA = "device_metadata";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_DEVICE_HASH = "device_hash";
    private static final String KEY_AUTH_TOKEN = "auth_token";

    /**
     * Shared by all callers; getInstance replaces it whenever a different store object is passed.
     */
    private static AccountRepository instance;

    private final PersistentStore store;

    private AccountRepository(PersistentStore store) {
        this.store = store;
    }

    public static synchronized AccountRepository getInstance(PersistentStore store) {
        // The stores are compared by identity, so an equal but distinct store object still gets a
        // new repository.
        if (instance == null || instance.store != store) {
            instance = new AccountRepository(store);
        }
        return instance;
    }

    /**
     * Stores the key and the device id derived from it and the device's hardware id. A key other
     * than the stored one starts a fresh account: its cached token and registered device hash go.
     */
    public AccountRepository create(String publishableKey, OsApis osApis) {
        // A null key never clears anything, and calling create again with the same key keeps the
        // token and the hash. For example, switching from key A to key B drops A's token and sets
        // the hash to 0, so getDeviceHash then reports that nothing is registered.
        if (publishableKey != null && !publishableKey.equals(getPublishableKey())) {
            setCachedToken(null);
            setDeviceHash(0);
        }
        store.putString(KEY_PUBLISHABLE_KEY, publishableKey);
        // String.valueOf turns a null key into the text "null", so a device id is still derived
        // and stored. The same key and hardware id always give the same id.
        store.putString(KEY_DEVICE_ID, TokenUtilsKt.getDeviceId(String.valueOf(publishableKey), osApis));
        return this;
    }

    public String getPublishableKey() {
        return store.getString(KEY_PUBLISHABLE_KEY, null);
    }

    /** The key the backend's request factories take to identify the account. */
    public String getAccountToken() {
        return getPublishableKey();
    }

    public boolean isAccountCreated() {
        return getPublishableKey() != null;
    }

    /**
     * Unlike isAccountCreated, which is true for an empty key, this also rejects "".
     */
    public boolean isValid() {
        String key = getPublishableKey();
        return key != null && !key.isEmpty();
    }

    /** Registered: created with a usable key. */
    public boolean isRegistered() {
        return isValid();
    }

    /** The id derived in create; never the metadata. */
    public String getDeviceId() {
        return store.getString(KEY_DEVICE_ID, null);
    }

    /**
     * The device metadata (a JSON object), kept apart from the device id.
     */
    public void setDeviceMetadata(String deviceMetadata) {
        store.putString(KEY_DEVICE_METADATA, deviceMetadata);
    }

    public String getDeviceMetadata() {
        return store.getString(KEY_DEVICE_METADATA, null);
    }

    public String getDeviceName() {
        return store.getString(KEY_DEVICE_NAME, null);
    }

    public void setDeviceName(String deviceName) {
        store.putString(KEY_DEVICE_NAME, deviceName);
    }

    public String getPushToken() {
        return store.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String pushToken) {
        store.putString(KEY_PUSH_TOKEN, pushToken);
    }

    /** Hash of the device info last registered; 0 when none was. */
    public int getDeviceHash() {
        // The default of 0 is the same value that create writes when it resets the account.
        return store.getInt(KEY_DEVICE_HASH, 0);
    }

    public void setDeviceHash(int deviceHash) {
        store.putInt(KEY_DEVICE_HASH, deviceHash);
    }

    /** The cached auth token, or null when none is cached or it has expired. */
    public String getCachedToken() {
        String token = store.getString(KEY_AUTH_TOKEN, null);
        // Expiry is checked on every read. An expired token is only hidden and stays in the store,
        // and a token whose payload cannot be parsed counts as never expiring.
        return token == null || TokenUtilsKt.jwtTokenStringExpired(token) ? null : token;
    }

    public void setCachedToken(String token) {
        store.putString(KEY_AUTH_TOKEN, token);
    }
}
