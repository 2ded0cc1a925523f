/*
 * Wraps an AppMeasurementSdk as a single process-wide connector and forwards user properties and
 * events to it only after the zzc checks pass. getInstance builds the one instance with
 * double-checked locking. For the default app it also seeds the creation bundle with the current
 * data collection flag. It also subscribes to DataCollectionDefaultChange events, whose handler
 * pushes each new flag into the stored measurement object. That handler reads the instance field,
 * so it depends on getInstance having assigned it.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.zzc;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Volatile so the unlocked null check in getInstance sees an instance that was fully built
     * inside the lock.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementSdk appMeasurement;


    AnalyticsConnectorImpl(AppMeasurementSdk appMeasurement) {

        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;

    }

    public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {

        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {

                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // Runnable::run runs the handler on the thread that publishes the event.
                        // The handler locks the class, so it waits while getInstance is still
                        // building and assigning the instance.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, (event) -> {
                            boolean enabled = event.getPayload().enabled;

                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).appMeasurement.zza(enabled);
                            }

                        });

                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    // A non-default app passes an empty bundle, so no data collection flag reaches
                    // AppMeasurementSdk.getInstance. Only the first successful caller's app and
                    // context shape the instance; later calls return it unchanged, whatever
                    // arguments they pass.
                    instance = new AnalyticsConnectorImpl(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
                }
            }
        }

        return instance;
    }

    @Override
    public void setUserProperty(String origin, String name, Object value) {

        // If either check fails, the property is dropped silently; the caller gets no error or
        // return value.
        if (!zzc.zzd(origin))
            return;

        if (!zzc.zze(origin, name))
            return;

        this.appMeasurement.setUserProperty(origin, name, value);

    }

    @Override
    public void logEvent(String origin, String name, Bundle params) {

        // A null params is replaced by an empty Bundle, so the zzc checks and the final logEvent
        // never receive null.
        if (params == null) {
            params = new Bundle();
        }

        if (!zzc.zzd(origin))
            return;

        if (!zzc.zzb(name, params))
            return;

        if (!zzc.zza(origin, name, params))
            return;

        this.appMeasurement.logEvent(origin, name, params);
    }

}
