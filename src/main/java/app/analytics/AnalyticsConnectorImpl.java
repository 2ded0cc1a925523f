package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.b_2;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one process-wide connector; every use goes through the measurement object passed in at
 * creation.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementSdk appMeasurement;


    AnalyticsConnectorImpl(AppMeasurementSdk appMeasurement) {

        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        ConcurrentHashMap loadedListeners = new ConcurrentHashMap();

    }

    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {

        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        // Fails fast when no application context exists, before any state is created.
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {

                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run runs the handler on the publishing thread. It takes the
                        // class lock, so it cannot see instance before the assignment below
                        // completes.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, (event) -> {
                            boolean enabled = ((DataCollectionDefaultChange) event.getPayload()).enabled;

                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).appMeasurement.zza(enabled);
                            }

                        });

                        // Set only when the branch above runs; otherwise the bundle stays empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, (String) null, (String) null, (String) null, bundle));
                }
            }
        }

        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {

        if (!b_2.d(origin))
            return;

        if (!b_2.e(origin, name))
            return;

        this.appMeasurement.setUserProperty(origin, name, value);

    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {

        // A null bundle becomes an empty one so the checks below never receive null.
        if (params == null) {
            params = new Bundle();
        }

        // Each failed check drops the event silently; the caller gets no error.
        if (!b_2.d(origin))
            return;

        if (!b_2.c(name, params))
            return;

        if (!b_2.b(origin, name, params))
            return;

        // Runs only after all three checks have passed, just before forwarding.
        b_2.a(origin, name, params);

        this.appMeasurement.logEvent(origin, name, params);
    }

}
