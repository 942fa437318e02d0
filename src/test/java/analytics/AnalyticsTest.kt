/*
 * Robolectric tests of the analytics and crash-reporting glue. They check that
 * AnalyticsConnectorImpl is one object per FirebaseApp, accepts one listener per known origin,
 * drops some events, stamps the rest and follows the app's data-collection switch. They check that
 * AnalyticsBridge keeps user properties and feeds a registered event listener, and that
 * AnalyticsListener routes messages by origin. They also check that the connector and
 * native-component bridges hold work until their Deferred dependency arrives, and that AdLoadTask
 * reports failures. Later is a Deferred that the test completes by hand, so each test chooses when
 * the dependency appears.
 */
package analytics

import analytics.bridge.AnalyticsBridge
import analytics.connector.AnalyticsConnector
import analytics.connector.AnalyticsConnectorImpl
import android.os.Bundle
import app.crashnative.NativeComponent
import app.crashnative.NativeComponentBridge
import app.crashnative.SessionFiles
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.internal.breadcrumbs.DisabledBreadcrumbSource
import com.google.firebase.events.Subscriber
import com.google.firebase.inject.Deferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import report.SessionData

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A dependency that arrives when the test provides it, as firebase-components hands it in. */
    private class Later<T> : Deferred<T> {
        private val handlers = ArrayList<Deferred.DeferredHandler<T>>()
        private var value: T? = null
        // A handler runs at once when a value is already there; otherwise it waits in handlers
        // until provide runs it with a Provider of the value.
        override fun whenAvailable(handler: Deferred.DeferredHandler<T>) {
            value?.let { v -> handler.handle { v } } ?: handlers.add(handler)
        }
        fun provide(v: T) { value = v; handlers.forEach { it.handle { v } } }
    }

    private class Messages : AnalyticsConnector.ConnectorListener {
        val received = ArrayList<Bundle>()
        override fun onMessageTriggered(id: Int, extras: Bundle) { received.add(extras) }
    }

    private fun bundle(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun connectorRegistersChecksAndForwards() {
        // Clears apps left by earlier tests so that initializeApp can build the default app again.
        FirebaseApp.clearInstancesForTest()
        val firebase = FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("alarm").build())
        val connector = AnalyticsConnectorImpl.getInstance(firebase, context, firebase.get(Subscriber::class.java))
        assertSame(connector, AnalyticsConnectorImpl.getInstance(firebase, context, firebase.get(Subscriber::class.java)))
        val clx = Messages()
        assertNotNull(connector.registerListener("clx", clx))
        // One listener per origin: a second "clx" gets null, "fiam" is accepted, and an empty or
        // unknown origin gets null.
        assertNull(connector.registerListener("clx", Messages()))
        assertNotNull(connector.registerListener("fiam", Messages()))
        assertNull(connector.registerListener("", Messages()))
        assertNull(connector.registerListener("unknown", Messages()))

        // None of these three reaches the clx listener: a "firebase_" name from clx, an event from
        // origin "app", and a name with a space and '!'.
        connector.logEvent("clx", "firebase_bad", Bundle())
        connector.logEvent("app", "opened", Bundle())
        connector.logEvent("fcm", "bad name!", Bundle())
        assertTrue(clx.received.isEmpty())
        connector.logEvent("clx", "_ae", Bundle())
        // The accepted event arrives once, and its params gain "_r" set to 1 and "_o" naming the
        // origin that logged it.
        val message = clx.received.single()
        assertEquals("_ae", message.getString("name"))
        assertEquals(1L, message.getBundle("params")!!.getLong("_r"))
        assertEquals("clx", message.getBundle("params")!!.getString("_o"))

        // With collection off, the fcm event is dropped; once collection is back on, the event
        // reaches the clx listener, so that listener hears other origins too.
        firebase.setDataCollectionDefaultEnabled(false)
        connector.logEvent("fcm", "notified", Bundle())
        assertEquals(1, clx.received.size)
        firebase.setDataCollectionDefaultEnabled(true)
        connector.logEvent("fcm", "notified", Bundle())
        assertEquals("notified", clx.received.last().getString("name"))
    }

    @Test
    fun bridgeForwardsToTheMeasurementSdk() {
        val bridge = AnalyticsBridge.create(context, "instance-1", "1:1:android:1", null, Bundle())
        bridge.setUserProperty("app", "level", "9")
        assertEquals(mapOf("level" to "9"), bridge.getUserProperties("app", null, false))
        bridge.setConditionalUserProperty("app", "promo", bundle("value" to "x"))
        // The partial name "pro" is enough to find the conditional property "promo".
        assertEquals("x", bridge.getConditionalUserProperties("app", "pro").single().getString("value"))
        bridge.removeUserProperty("promo")
        // removeUserProperty also clears the conditional property, leaving none under any name.
        assertTrue(bridge.getConditionalUserProperties("app", null).isEmpty())
        val events = ArrayList<String>()
        bridge.registerEventListener { origin, name, _, _ -> events.add("$origin/$name") }
        bridge.logEvent("app", "opened", Bundle())
        // The dispatched event takes its origin and name from the Bundle, and its result carries
        // "timestamp". The listener sees it after the logged event.
        assertTrue(bridge.dispatchEventWithResult(Bundle().apply { putString("origin", "fcm"); putString("name", "shown") })!!.containsKey("timestamp"))
        assertEquals(listOf("app/opened", "fcm/shown"), events)
        bridge.setDataCollectionEnabled(false)
        bridge.logEvent("app", "ignored", Bundle())
        assertEquals(2, events.size)
    }

    @Test
    fun listenerRoutesByOrigin() {
        val clx = ArrayList<String>()
        val other = ArrayList<String>()
        val listener = AnalyticsListener()
        listener.setClxListener { name, _ -> clx.add(name) }
        listener.setDefaultListener { name, _ -> other.add(name) }
        // A message whose "_o" is "clx" goes to the clx listener and one without params goes to
        // the default listener; null extras or a Bundle without a name reach neither.
        listener.onMessageTriggered(3, Bundle().apply { putString("name", "_ae"); putBundle("params", bundle("_o" to "clx")) })
        listener.onMessageTriggered(3, Bundle().apply { putString("name", "opened") })
        listener.onMessageTriggered(3, null)
        listener.onMessageTriggered(3, Bundle())
        assertEquals(listOf("_ae"), clx)
        assertEquals(listOf("opened"), other)
    }

    @Test
    fun connectorBridgeWaitsForTheConnector() {
        val deferred = Later<AnalyticsConnector>()
        val early = ArrayList<String>()
        // The last argument handles events logged before any connector exists.
        val bridge = AnalyticsConnectorBridge(deferred, DisabledBreadcrumbSource()) { name, _ -> early.add(name) }
        val breadcrumbs = ArrayList<String>()
        bridge.breadcrumbSource.registerBreadcrumbHandler { breadcrumbs.add(it) }
        bridge.eventLogger.logEvent("before", Bundle())
        assertEquals(listOf("before"), early)

        val logged = ArrayList<String>()
        var registered: AnalyticsConnector.ConnectorListener? = null
        // Accepts only origin "clx" and echoes each logged event back to that listener with "_o"
        // added, in the shape the interface describes.
        val connector = object : AnalyticsConnector {
            override fun registerListener(origin: String, listener: AnalyticsConnector.ConnectorListener) =
                if (origin == "clx") object : AnalyticsConnector.ConnectorHandle {}.also { registered = listener } else null
            override fun logEvent(origin: String, name: String, params: Bundle) {
                logged.add("$origin/$name")
                registered!!.onMessageTriggered(3, Bundle().apply { putString("name", name); putBundle("params", Bundle(params).apply { putString("_o", origin) }) })
            }
        }
        // Providing the connector must make the bridge register its clx listener, or the echo in
        // logEvent would fail on a null registered.
        deferred.provide(connector)
        bridge.eventLogger.logEvent("_ae", Bundle())
        // Once connected, the event logger logs under "clx" through the connector instead of the
        // early handler.
        assertEquals(listOf("clx/_ae"), logged)
        connector.logEvent("app", "opened", bundle("screen" to "main"))
        // Across both echoes, clx "_ae" and app "opened", one breadcrumb reaches the handler that
        // was registered before the connector arrived.
        assertEquals(1, breadcrumbs.size)
        assertEquals(listOf("before"), early)
    }

    @Test
    fun nativeComponentBridgeDefersToTheComponent() {
        val deferred = Later<NativeComponent>()
        val bridge = NativeComponentBridge(deferred)
        // With no component yet, the availability and session checks answer false instead of
        // waiting.
        assertFalse(bridge.isAvailable)
        assertFalse(bridge.hasSession("s1"))
        val files = bridge.getSessionFiles("s1")
        val data = SessionData()
        // Held until provide, then replayed with the same SessionData object.
        bridge.openSession("s1", "gen", 42L, data)
        val opened = ArrayList<String>()
        deferred.provide(object : NativeComponent {
            override fun isAvailable() = true
            override fun hasSession(sessionId: String) = sessionId in opened
            override fun openSession(sessionId: String, generator: String, startedAtSeconds: Long, sessionData: SessionData) {
                assertSame(data, sessionData)
                opened.add("$sessionId/$generator/$startedAtSeconds")
            }
            override fun getSessionFiles(sessionId: String): SessionFiles = files
        })
        assertEquals(listOf("s1/gen/42"), opened)
        assertTrue(bridge.isAvailable)
        // hasSession now asks the fake, which knows the "s1/gen/42" entry it recorded.
        assertTrue(bridge.hasSession("s1/gen/42"))
    }

    @Test
    fun adLoadTaskLoadsAndReportsIllegalState() {
        val failures = ArrayList<Int>()
        val callback = object : ads.RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) { failures.add(adError.code) }
        }
        val request = AdRequest.Builder().build()
        // A non-empty unit id is expected to end in onAdFailedToLoad with ERROR_CODE_NO_FILL.
        ads.AdLoadTask(context, "rewarded-unit", request, callback).run()
        assertEquals(listOf(LoadAdError.ERROR_CODE_NO_FILL), failures)
        // An empty unit id makes the load throw IllegalStateException, which is logged under "Ads"
        // and never reaches the callback.
        ads.AdLoadTask(context, "", request, callback).run()
        assertEquals(1, failures.size)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "RewardedAd.load failed" && it.throwable is IllegalStateException })
    }
}
