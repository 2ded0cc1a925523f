/*
 * Facade over CoreSDKProvider, kept as one shared instance for the current publishable key.
 * getInstance builds the instance on first use, or again whenever a different key is passed, and
 * registers the device when it does. The other methods log, delegate to the tracker and mostly
 * return this for chaining. Listener methods go through the tracker's tracking state observer.
 */
package app.tracking;

import android.location.Location;

import com.dranetec.sdk.models.GeoJSONLocation;

import java.util.Collections;
import java.util.Map;

import app.logging.Logger;
import app.services.ServiceHub;

public class DraneTec {

    private static volatile DraneTec instance;
    private static final Object instanceLock = new Object();
    /**
     * Key the current instance was built with. getInstance compares against it to decide whether
     * to rebuild.
     */
    private static volatile String publishableKey;
    public final CoreSDKProvider tracker;


    private DraneTec(String publishableKey) {
        Logger.info("DraneTec", "creating sdk instance with pk " + publishableKey);
        this.tracker = CoreSDKProvider.initialize(publishableKey);
        this.tracker.registerDevice(10);
    }


    public static void enableDebugLogging() {
        Logger.debug("DraneTec", "enableDebugLogging");
        Logger.enabled = true;
    }


    public static DraneTec getInstance(String publishableKey) {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("Valid publishable key must be provided");
        } else {
            // Switching keys replaces the shared instance, and references to the old one keep the
            // old tracker. Example: getInstance("a") then getInstance("b") builds two instances; a
            // further getInstance("b") reuses the second.
            if (instance == null || !publishableKey.equals(DraneTec.publishableKey)) {
                synchronized (instanceLock) {
                    if (instance == null || !publishableKey.equals(DraneTec.publishableKey)) {
                        // The instance is written before the key. A thread that sees the new
                        // instance with the old key enters the lock, and the inner check then sees
                        // both values settled.
                        instance = new DraneTec(publishableKey);
                        DraneTec.publishableKey = publishableKey;
                    }
                }
            }
            // Runs outside the lock on every call, including calls that reuse an existing
            // instance.
            instance.tracker.handleTrigger("get_instance");
            return instance;
        }
    }


    public com.dranetec.sdk.DraneTecEvents addGeotag(Map<String, ?> geotagData, Location expectedLocation) {
        // Null or empty data is replaced by a single-entry error map, so a geotag is still created
        // rather than the call failing.
        if (geotagData == null || geotagData.isEmpty()) {
            geotagData = Collections.singletonMap("error", "Cannot create geotag with null or empty data");
        }
        Logger.debug("DraneTec", "addGeotag");
        // Longitude goes before latitude, as GeoJSON orders coordinates. Altitude is passed
        // through, and a null location passes null.
        GeoJSONLocation geoJSONLocation = expectedLocation == null ?
                null : new GeoJSONLocation(expectedLocation.getLongitude(), expectedLocation.getLatitude(), expectedLocation.getAltitude());
        return tracker.createGeotag(geotagData, geoJSONLocation);
    }

    public DraneTec addTrackingListener(TrackingBroadcaster.TrackingListener listener) {
        Logger.debug("DraneTec", "addTrackingListener");
        tracker.getTrackingStateObserver().addListener(listener);
        return this;
    }

    public DraneTec allowMockLocations() {
        Logger.debug("DraneTec", "allowMockLocations");
        tracker.allowMockLocations();
        return this;
    }

    public String getDeviceId() {
        Logger.debug("DraneTec", "getDeviceID");
        return tracker.getAccountRepository().getDeviceId();
    }

    public boolean isRunning() {
        Logger.debug("DraneTec", "isRunning");
        return tracker.isServiceRunning();
    }

    public DraneTec removeTrackingListener(TrackingBroadcaster.TrackingListener listener) {
        Logger.debug("DraneTec", "removeTrackingListener");
        tracker.getTrackingStateObserver().removeListener(listener);
        return this;
    }

    public DraneTec setDeviceMetadata(Map<String, Object> deviceMetadata) {
        Logger.debug("DraneTec", "setDeviceMetadata " + deviceMetadata);
        if (deviceMetadata == null) {
            // Null metadata is sent as the empty JSON object "{}".
            tracker.setDeviceMetadata("{}");
        } else {
            String json;
            try {
                json = ServiceHub.INSTANCE.getGson().toJson(deviceMetadata);
            } catch (Exception e) {
                // A serialization failure is sent inside the metadata JSON instead of being thrown
                // to the caller.
                json = "{\"error\": \"" + e.getMessage() + "\"}";
            }
            tracker.setDeviceMetadata(json);
        }
        return this;
    }

    public DraneTec setDeviceName(String deviceName) {
        Logger.debug("DraneTec", "setDeviceName " + (deviceName == null ? "null" : deviceName));
        // A null name is sent to the tracker as an empty string.
        tracker.setDeviceName(deviceName == null ? "" : deviceName);
        return this;
    }

    public DraneTec start() {
        Logger.debug("DraneTec", "start");
        tracker.startTracking();
        return this;
    }

    public DraneTec stop() {
        Logger.debug("DraneTec", "stop");
        // Delegates to pauseTracking.
        tracker.pauseTracking();
        return this;
    }

    public DraneTec syncDeviceSettings() {
        Logger.debug("DraneTec", "syncDeviceSettings");
        // Same trigger path that getInstance uses, but tagged "user_call".
        tracker.handleTrigger("user_call");
        return this;
    }

}
