// Host example: does the host's part and the other side's, so that the plug-in can be started and
// seen to answer. Start it with `mvn -B test -Dtest=HostExample`; `mvn -B test` leaves it out.
package stubs

import android.location.Address
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.platform.channels.ChannelsPlugin
import geocoding.PigeonInstanceRegistrar.Companion.GEOCODING_PREFIX
import geocoding.PigeonInstanceRegistrar.Companion.WEBVIEW_PREFIX
import java.util.Locale
import methods.MethodResult
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun printed(call: String) = object : MethodResult {
        override fun success(result: Any?) = println("$call -> $result")

        override fun error(code: String, message: String?, details: Any?) = println("$call -> error $code: $message")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val messenger = LocalMessenger()
        val plugin = ChannelsPlugin(messenger, DeviceLocationClient(context))
        plugin.attach()

        // The other side: it takes each announced Address and Locale, and handles the Enter key alone.
        messenger.setOtherSideHandler("${GEOCODING_PREFIX}Address.pigeon_newInstance") { _, reply -> reply.reply(listOf<Any?>()) }
        messenger.setOtherSideHandler("${GEOCODING_PREFIX}Locale.pigeon_newInstance") { _, reply -> reply.reply(listOf<Any?>()) }
        messenger.setOtherSideHandler("keyevent") { obj, reply ->
            reply.reply(JSONObject().put("handled", (obj as JSONObject).getInt("keyCode") == KeyEvent.KEYCODE_ENTER))
        }
        fun call(channel: String, vararg args: Any?) = println("$channel -> ${messenger.call(channel, listOf(*args))}")

        val address = Address(Locale.UK).apply {
            locality = "Townsville"
            postalCode = "AB1 2CD"
            setAddressLine(0, "1 High Street")
            setAddressLine(1, "Old Quarter")
        }
        val reference = plugin.registrar.encode(address)
        call("${GEOCODING_PREFIX}Address.getLocality", reference)
        call("${GEOCODING_PREFIX}Address.getPostalCode", reference)
        call("${GEOCODING_PREFIX}Address.getAddressLine", reference, 1L)
        call("${GEOCODING_PREFIX}Address.getMaxAddressLineIndex", reference)
        call("${GEOCODING_PREFIX}Address.getLatitude", reference)
        call("${GEOCODING_PREFIX}Address.getLocale", reference)

        call("${WEBVIEW_PREFIX}WebKitInstance.pigeon_defaultConstructor", 1L)
        call("${GEOCODING_PREFIX}ProxyInstance.pigeon_defaultConstructor", 2L)
        call("${GEOCODING_PREFIX}GeographicBounds.pigeon_defaultConstructor", 3L, 51.0, -1.0, 52.0, 0.5)

        plugin.isLocationServiceEnabled(printed("isLocationServiceEnabled"))
        plugin.getLastKnownPosition(printed("getLastKnownPosition"))
        ShadowLooper.idleMainLooper()

        plugin.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) { println("key Enter handled -> $it") }
        plugin.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)) { println("key A handled -> $it") }

        val root = LinearLayout(context).apply { addView(FrameLayout(context).apply { addView(TextView(context)) }) }
        println("hasViewOfType TextView -> ${plugin.hasViewOfType(root, TextView::class.java)}")
        println("hasViewOfType ImageView -> ${plugin.hasViewOfType(root, ImageView::class.java)}")

        plugin.detach()
    }
}
