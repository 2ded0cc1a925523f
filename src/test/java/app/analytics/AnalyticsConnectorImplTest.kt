/*
 * Checks AnalyticsConnectorImpl against a stub AppMeasurementSdk that records each forwarded call
 * as a string in sent. One test covers getInstance caching and its data collection subscription.
 * The others feed logEvent and setUserProperty a mix of origins and names and compare the recorded
 * list, so a call the connector drops simply does not appear.
 */
package app.analytics

import android.os.Bundle
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.events.EventHandler
import com.google.firebase.events.Subscriber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class AnalyticsConnectorImplTest {

    private val sent = mutableListOf<String>()
    private val connector = AnalyticsConnectorImpl(object : AppMeasurementSdk(null) {
        // Parameters are recorded sorted by key as key=value, so expected strings do not depend on
        // Bundle order. A null Bundle would throw here, so the connector must forward a Bundle
        // even when given null.
        override fun logEvent(origin: String, name: String, params: Bundle?) { sent += "$origin $name ${params!!.keySet().sorted().map { "$it=${params.get(it)}" }}" }
        override fun setUserProperty(origin: String, name: String, value: Any) { sent += "$origin $name=$value" }
    })

    @Test
    fun getInstanceBuildsOneConnectorAndFollowsDataCollectionChanges() {
        val context = RuntimeEnvironment.getApplication()
        // initializeApp needs an application id, API key and project id to build the app; none of
        // them is asserted on.
        val app = FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
            .setApplicationId("1:123:android:abc").setApiKey("AIza" + "x".repeat(35)).setProjectId("p").build())
        val subscribed = mutableListOf<Class<*>>()
        val subscriber = object : Subscriber {
            override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventHandler<in T>) { subscribed += type }
            override fun <T> subscribe(type: Class<T>, handler: EventHandler<in T>) = error("unused")
            override fun <T> unsubscribe(type: Class<T>, handler: EventHandler<in T>) = error("unused")
        }
        val first = AnalyticsConnectorImpl.getInstance(app, context, subscriber)
        // The second call with the same app returns the cached instance, and only one
        // subscription, to DataCollectionDefaultChange, was made.
        assertSame(first, AnalyticsConnectorImpl.getInstance(app, context, subscriber))
        assertEquals(listOf(com.google.firebase.DataCollectionDefaultChange::class.java), subscribed)
    }

    @Test
    fun logEventForwardsAllowedEventsAndDropsFailedChecksSilently() {
        connector.logEvent("fcm", "ride_started", null)
        connector.logEvent("app", "ride_started", Bundle())       // origin kept by measurement
        connector.logEvent("fcm", "_e", Bundle())                  // reserved event name
        connector.logEvent("fcm", "ride", Bundle().apply { putLong("_dbg", 1) }) // reserved parameter
        connector.logEvent("frc", "_cmp", Bundle())                // campaign from a non-integration origin
        connector.logEvent("fdl", "_cmp", Bundle())
        connector.logEvent("clx", "_ae", Bundle())
        // Only three calls get through: the first with a null Bundle, the fdl campaign, which
        // gains _cis=fdl_integration, and clx _ae. The rest fail their checks and are dropped
        // without an exception.
        assertEquals(listOf("fcm ride_started []", "fdl _cmp [_cis=fdl_integration]", "clx _ae []"), sent)
    }

    @Test
    fun setUserPropertyChecksOriginAndName() {
        connector.setUserProperty("fcm", "level", 5)
        connector.setUserProperty("am", "level", 5)
        connector.setUserProperty("fcm", "user_id", "u")
        connector.setUserProperty("fiam", "_ln", "x")
        connector.setUserProperty("frc", "_ln", "x")
        // Only fcm level and fiam _ln pass; am as origin, user_id as name and _ln from frc are
        // rejected.
        assertEquals(listOf("fcm level=5", "fiam _ln=x"), sent)
    }
}
