/*
 * Declares an analytics sink in which every user property and every event is recorded under an
 * origin string that the caller supplies.
 */
package app.analytics;

import android.os.Bundle;

/**
 * Lets other components send analytics events and user properties under their own origin.
 */
public interface AnalyticsConnector {

    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);
}
