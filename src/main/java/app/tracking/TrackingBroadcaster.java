/*
 * Sends tracking start, stop and error events to three kinds of receivers. These are manifest
 * receivers in this app found at construction, runtime-registered receivers reached by a
 * package-scoped broadcast, and in-process TrackingListener objects. It registers itself with the
 * default EventBus, and its ErrorEvent, StartEvent and StopEvent handlers drive all output. Errors
 * reported while no listener is attached are held and replayed to the next listener added; a start
 * event discards them.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.config.AccountRepository;
import app.events.ErrorEvent;
import app.events.StartEvent;
import app.events.StopEvent;
import app.service.SdkServiceState;
import org.greenrobot.eventbus.EventBus;

public class TrackingBroadcaster {

    /**
     * Copy-on-write, so notification loops iterate a snapshot; adding or removing listeners during
     * a callback does not throw.
     */
    private final CopyOnWriteArraySet<TrackingListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guarded by synchronizing on itself. TrackingError defines no equals, so each distinct error
     * object is kept separately.
     */
    private final Set<TrackingError> pendingErrors = new HashSet<>();
    @Deprecated
    private final List<ComponentName> errorReceivers = new ArrayList<>();
    private final List<ComponentName> stateReceivers = new ArrayList<>();

    private final Context context;
    private final AccountRepository accountRepository;

    public TrackingBroadcaster(Context context, SdkServiceState serviceState, AccountRepository accountRepository) {
        this.context = context;
        this.accountRepository = accountRepository;
        EventBus.getDefault().register(this);
        // Only receivers declared in this app's own package are kept. Both receiver lists are
        // filled once here and never refreshed.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent("com.dranetec.sdk.TRACKING_STATE"), 0)) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            if (context.getPackageName().equals(packageName)) {
                stateReceivers.add(new ComponentName(packageName, info.activityInfo.name));
            }
        }
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent("com.dranetec.sdk.TRACKING_ERROR"), 0)) {
            String packageName = info.activityInfo.applicationInfo.packageName;
            if (context.getPackageName().equals(packageName)) {
                errorReceivers.add(new ComponentName(packageName, info.activityInfo.name));
            }
        }
    }

    /**
     * Despite the parameter name, the code is also a state code: onStart passes -1 and onStop
     * passes -2.
     */
    private void broadcastState(int errorCode, String errorMessage) {
        // specific components
        for (ComponentName component : stateReceivers) {
            Intent intent = new Intent("com.dranetec.sdk.TRACKING_STATE");
            intent.setComponent(component);
            intent.putExtra("code", errorCode);
            intent.putExtra("message", errorMessage);
            // The device id is read from the repository on each broadcast, not cached.
            intent.putExtra("device_id", accountRepository.getDeviceId());
            context.sendBroadcast(intent);
        }
        // any registered receiver; the manifest's receivers got theirs above
        Intent intent = new Intent("com.dranetec.sdk.TRACKING_STATE");
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("code", errorCode);
        intent.putExtra("message", errorMessage);
        intent.putExtra("device_id", accountRepository.getDeviceId());
        context.sendBroadcast(intent);
    }

    void notifyError(TrackingError error) {
        // keep the error until a listener is added
        synchronized (pendingErrors) {
            // An error is cached only when no listener exists. Otherwise it reaches the listeners
            // directly below and is not stored.
            if (listeners.isEmpty()) {
                pendingErrors.add(error);
            }
        }
        // specific components
        for (ComponentName component : errorReceivers) {
            Intent intent = new Intent("com.dranetec.sdk.TRACKING_ERROR");
            intent.setComponent(component);
            intent.putExtra("code", error.code);
            intent.putExtra("message", error.message);
            context.sendBroadcast(intent);
        }
        // Every error is also sent as a state broadcast carrying the error's code and message.
        broadcastState(error.code, error.message);
        // listeners
        for (TrackingListener listener : listeners) {
            listener.onError2(error);
        }
    }

    void addListener(TrackingListener listener) {
        if (listener != null) {
            // Added before the replay, under the same lock. Clearing afterwards means only the
            // first listener gets cached errors: two errors with no listeners, then A added, gives
            // A both errors and a later B neither.
            listeners.add(listener);
            // send cached errors to new listener
            synchronized (pendingErrors) {
                for (TrackingError error : pendingErrors) {
                    listener.onError2(error);
                }
                pendingErrors.clear();
            }
        }
    }

    void removeListener(TrackingListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Subscribe
    public void onError(ErrorEvent event) {
        // Removes the event if it was posted sticky, so later subscribers do not receive it again.
        EventBus.getDefault().removeStickyEvent(event);
        notifyError(event.error);
    }

    @Subscribe
    public void onStart(StartEvent event) {
        synchronized (pendingErrors) {
            // Drops errors cached before the start, so a listener added later is not handed stale
            // errors.
            pendingErrors.clear();
        }
        broadcastState(-1, "tracking is started");
        for (TrackingListener listener : listeners) {
            listener.onStarted();
        }
    }

    @Subscribe
    public void onStop(StopEvent event) {
        broadcastState(-2, "tracking is stopped");
        for (TrackingListener listener : listeners) {
            listener.onStopped();
        }
    }

    public interface TrackingListener {

        void onError2(TrackingError error);

        void onStarted();

        void onStopped();

    }

}
