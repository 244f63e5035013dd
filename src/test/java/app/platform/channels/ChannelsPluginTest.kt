/*
 * Runs the plug-in under Robolectric against a LocalMessenger and DeviceLocationClient, playing
 * the other side through setOtherSideHandler and call. It checks the replies, announcements, log
 * lines and MethodResult outcomes the plug-in produces. JUnit builds a new instance for each test,
 * so every test gets its own messenger, attached plug-in and instance manager. The release timer
 * runs only when a test advances the main looper.
 */
package app.platform.channels

import android.graphics.Point
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Tasks
import geocoding.CoordinateBounds
import geocoding.PigeonFlutterError
import java.time.Duration
import java.util.Locale
import location.LocationClient
import methods.MethodResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.DeviceLocationClient
import stubs.LocalMessenger

@RunWith(RobolectricTestRunner::class)
class ChannelsPluginTest {
    private val geocoding = "dev.flutter.pigeon.geocoding_android."
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = LocalMessenger()
    private val plugin = ChannelsPlugin(messenger, DeviceLocationClient(context)).apply { attach() }

    /**
     * Keeps only the latest success value and the latest error code, and neither call clears the
     * other field.
     */
    private class RecordedResult : MethodResult {
        var value: Any? = null
        var code: String? = null

        override fun success(result: Any?) {
            value = result
        }

        override fun error(code: String, message: String?, details: Any?) {
            this.code = code
        }
    }

    /**
     * Records each message the plug-in sends on channel and answers with reply, an empty list by
     * default; calling it again for the same channel replaces the earlier recorder.
     */
    private fun sentOn(channel: String, reply: Any? = listOf<Any?>()): MutableList<Any?> {
        val messages = mutableListOf<Any?>()
        messenger.setOtherSideHandler(channel) { obj, messageReply -> messages.add(obj); messageReply.reply(reply) }
        return messages
    }

    /**
     * Joined with ", ", so an empty string means nothing was logged under the tag.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).joinToString { it.msg }

    @Test
    fun addressFieldsAreReadThroughTheirChannels() {
        val locales = sentOn("${geocoding}Locale.pigeon_newInstance")
        val address = Address(Locale.FRANCE).apply {
            locality = "Lyon"
            setAddressLine(0, "1 Rue A")
            setAddressLine(1, "2 Rue B")
        }
        // No other-side handler is set for Address announcements, so LocalMessenger answers null,
        // yet the reference still resolves because the Address was registered before the send.
        val ref = plugin.registrar.encode(address)

        assertEquals(listOf("Lyon"), messenger.call("${geocoding}Address.getLocality", listOf(ref)))
        // Arguments after the reference reach the getter: 1L selects the second line.
        assertEquals(listOf("2 Rue B"), messenger.call("${geocoding}Address.getAddressLine", listOf(ref, 1L)))
        assertEquals(listOf(1L), messenger.call("${geocoding}Address.getMaxAddressLineIndex", listOf(ref)))
        // Android's Address throws IllegalStateException when no latitude is set, and the reply is
        // the three-item failure list from Results.failure: class name, message, details.
        val unset = messenger.call("${geocoding}Address.getLatitude", listOf(ref)) as List<*>
        assertEquals(listOf("IllegalStateException", 3), listOf(unset[0], unset.size))
        assertEquals(listOf(false), messenger.call("${geocoding}Address.hasLatitude", listOf(ref)))

        val locale = (messenger.call("${geocoding}Address.getLocale", listOf(ref)) as List<*>)[0] as InstanceReference
        assertEquals(Locale.FRANCE, plugin.registrar.instanceManager.getInstance(locale.identifier))
        // The Locale returned by getLocale was new, so it was announced exactly once, with its
        // identifier as the only element.
        assertEquals(listOf(listOf(locale.identifier)), locales)
    }

    @Test
    fun constructorsRegisterTheirInstancesAndWarnAfterDetach() {
        // The message is the identifier, then lower latitude, lower longitude, upper latitude and
        // upper longitude; identifier 5 lies below 65536, in the other side's range.
        assertEquals(listOf(null), messenger.call("${geocoding}GeographicBounds.pigeon_defaultConstructor", listOf(5L, 1.0, 2.0, 3.0, 4.0)))
        val bounds = plugin.registrar.instanceManager.getInstance(5L) as CoordinateBounds
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), listOf(bounds.lowerLatitude, bounds.lowerLongitude, bounds.upperLatitude, bounds.upperLongitude))
        assertEquals(listOf(null), messenger.call("dev.flutter.pigeon.webview_flutter_android.WebKitInstance.pigeon_defaultConstructor", listOf(6L)))
        assertTrue(plugin.registrar.instanceManager.getInstance(6L) is WebKitInstance)
        assertEquals("", logged("PigeonInstanceManager"))

        // After detach the constructors still answer; the test expects only the added warning.
        plugin.detach()
        assertEquals(listOf(null), messenger.call("${geocoding}ProxyInstance.pigeon_defaultConstructor", listOf(7L)))
        assertTrue(logged("PigeonInstanceManager").contains("finalization listener has stopped"))
    }

    @Test
    fun failedAnnouncementsReachTheLogAndTheCallback() {
        // The test expects this three-item reply to arrive as a PigeonFlutterError with code bad
        // and message refused.
        sentOn("dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance", listOf("bad", "refused", null))
        val results = mutableListOf<Result<Any?>>()
        plugin.registrar.encode(Point(1, 2)) { results.add(it) }
        plugin.registrar.encode(Address(Locale.US)) { results.add(it) }

        // Results arrive in call order because LocalMessenger replies synchronously; the Address
        // announcement has no handler, and its null reply is expected as channel-error.
        assertEquals(listOf("bad", "channel-error"), results.map { (it.exceptionOrNull() as PigeonFlutterError).code })
        assertTrue(logged("PigeonProxyApiRegistrar").contains("WebViewPoint instance: geocoding.PigeonFlutterError: refused"))
        assertTrue(logged("PigeonProxyApiRegistrar").contains("Address instance"))
    }

    @Test
    fun collectedHostObjectsAreReleasedOnTheOtherSide() {
        val released = sentOn("${geocoding}PigeonInternalInstanceManager.removeStrongReference")
        // Only the identifier is kept, so the Address becomes unreachable right after encoding.
        val ref = plugin.registrar.encode(Address(Locale.US)) as InstanceReference
        // Collection on request is not guaranteed, so up to ten rounds each run System.gc and
        // advance the main looper by 3 seconds, one release interval, until a release is recorded.
        repeat(10) {
            if (released.isEmpty()) {
                System.gc()
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
            }
        }
        assertEquals(listOf(listOf(ref.identifier)), released)
    }

    @Test
    fun locationServiceIsEnabledWhenAProviderIs() {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        val result = RecordedResult()
        // DeviceLocationClient reads these shadow provider flags, so enabling only the network
        // provider must still report true.
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        plugin.isLocationServiceEnabled(result)
        ShadowLooper.idleMainLooper()
        assertEquals(true, result.value)

        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        plugin.isLocationServiceEnabled(result)
        ShadowLooper.idleMainLooper()
        assertEquals(false, result.value)

        // Delegates everything except checkLocationSettings, which returns a task that has already
        // failed.
        val failing = object : LocationClient by DeviceLocationClient(context) {
            override fun checkLocationSettings() = Tasks.forException<LocationSettingsResponse>(Exception("no settings"))
        }
        // The second plug-in is never attached; only its settings check is used, writing into the
        // same result.
        ChannelsPlugin(messenger, failing).isLocationServiceEnabled(result)
        ShadowLooper.idleMainLooper()
        assertEquals(PigeonUtils.errorCode(3), result.code)
    }

    @Test
    fun lastKnownPositionIsTheGpsLocationOrError2() {
        val result = RecordedResult()
        // No GPS location has been simulated yet, so DeviceLocationClient fails the task and the
        // error code for 2, LOCATION_UNAVAILABLE, is expected.
        plugin.getLastKnownPosition(result)
        ShadowLooper.idleMainLooper()
        assertEquals(PigeonUtils.errorCode(2), result.code)

        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.0; longitude = 4.0 }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        plugin.getLastKnownPosition(result)
        ShadowLooper.idleMainLooper()
        // The position reaches success as a Location, not as a reference.
        assertEquals(45.0, (result.value as Location).latitude, 0.0)
    }

    @Test
    fun keyEventsAreHandledOnlyWhenTheOtherSideSaysSo() {
        val sent = sentOn("keyevent", JSONObject("{\"handled\": true}"))
        val answers = mutableListOf<Boolean>()
        plugin.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)) { answers.add(it) }
        assertEquals("""{"type":"keyup","keyCode":29}""", sent.single().toString())

        // A reply with no handled field is expected to count as not handled.
        sentOn("keyevent", JSONObject("{}"))
        plugin.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)) { answers.add(it) }
        // With no handler the reply is null; the test expects false and a KeyEventChannel log line
        // about unpacking JSON.
        messenger.setOtherSideHandler("keyevent", null)
        plugin.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)) { answers.add(it) }

        assertEquals(listOf(true, false, false), answers)
        assertTrue(logged("KeyEventChannel").contains("Unable to unpack JSON message"))
    }

    @Test
    fun viewsAreMatchedAnywhereBelowTheRoot() {
        // The TextView sits two levels below the root, so matching must recurse.
        val root = LinearLayout(context).apply { addView(FrameLayout(context).apply { addView(TextView(context)) }) }
        // Any one of the given types is enough for a match.
        assertTrue(plugin.hasViewOfType(root, ImageView::class.java, TextView::class.java))
        assertFalse(plugin.hasViewOfType(root, ImageView::class.java))
    }
}
