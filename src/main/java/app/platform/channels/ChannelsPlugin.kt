/*
 * Connects the plug-in to a host: attach puts a handler on each Address getter channel and on
 * three default-constructor channels, and the other methods answer the host's location, key-event
 * and view calls. Messages passing through register are decoded by the shared
 * PigeonInstanceRegistrar and their replies are encoded, so shared objects cross as
 * InstanceReference values. detach stops the InstanceManager's periodic release of collected host
 * objects.
 */
package app.platform.channels

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import app.location.AddressFieldQuery
import channel.ResultHolder
import geocoding.PigeonInstanceRegistrar
import geocoding.PigeonInstanceRegistrar.Companion.GEOCODING_PREFIX
import geocoding.PigeonInstanceRegistrar.Companion.WEBVIEW_PREFIX
import geocodingapi.ProxyApi
import keyevents.KeyEventResponseHandler
import location.LocationClient
import location.LocationResultCallback
import messaging.MessageHandler
import messaging.Messenger
import methods.MethodResult
import org.json.JSONObject
import views.ViewMatcher

// The plug-in as the host creates it: puts the handlers on their channels and answers the host's calls.
class ChannelsPlugin(private val messenger: Messenger, private val locationClient: LocationClient) {
    /**
     * Public so that callers can encode objects themselves; its InstanceManager starts its release
     * timer as soon as the plug-in is built.
     */
    val registrar = PigeonInstanceRegistrar(messenger)
    private val api = ProxyApi(registrar)

    fun attach() {
        // The index is the AddressFieldQuery kind, so the list order fixes each channel's kind:
        // getLocality sits at index 8 and its channel gets AddressFieldQuery(api, 8), and
        // inserting a name shifts every kind after it.
        ADDRESS_GETTERS.forEachIndexed { kind, getter ->
            val query = AddressFieldQuery(api, kind)
            register("${GEOCODING_PREFIX}Address.$getter") { obj, reply -> query.query(obj, reply) }
        }
        register("${WEBVIEW_PREFIX}WebKitInstance.pigeon_defaultConstructor", PigeonMessageHandler(api, 0))
        register("${GEOCODING_PREFIX}ProxyInstance.pigeon_defaultConstructor", PigeonMessageHandler(api, 8))
        register("${GEOCODING_PREFIX}GeographicBounds.pigeon_defaultConstructor", PigeonMessageHandler(api, 11))
    }

    fun detach() {
        registrar.instanceManager.stopFinalizationListener()
    }

    // Each handler gets the message with its references resolved, and its reply goes over as references.
    private fun register(channel: String, handler: MessageHandler) {
        // Decoding turns each InstanceReference, also inside lists, into its registered object, or
        // null if unknown; encoding the reply announces any object of a listed class that is new
        // before its reference goes out.
        messenger.setMessageHandler(channel) { obj, reply ->
            handler.handleCall(registrar.decode(obj)) { reply.reply(registrar.encode(it)) }
        }
    }

    fun isLocationServiceEnabled(result: MethodResult) {
        locationClient.checkLocationSettings().addOnCompleteListener(PigeonMessageHandler(ResultHolder(result), 4))
    }

    fun getLastKnownPosition(result: MethodResult) {
        // Code 2 maps to LOCATION_UNAVAILABLE and any other code to LOCATION_SETTINGS_UNAVAILABLE.
        val callback = LocationResultCallback { code ->
            result.error(PigeonUtils.errorCode(code), PigeonUtils.errorDescription(code), null)
        }
        locationClient.getLastLocation()
            .addOnSuccessListener { result.success(it) }
            .addOnFailureListener(PigeonMessageHandler(callback, 4))
    }

    fun sendKeyEvent(event: KeyEvent, responseHandler: KeyEventResponseHandler) {
        // Any action other than ACTION_DOWN is sent as keyup, so ACTION_UP with KEYCODE_A gives
        // {"type":"keyup","keyCode":29}.
        val message = JSONObject()
            .put("type", if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup")
            .put("keyCode", event.keyCode)
        messenger.send("keyevent", message, PigeonMessageHandler(PigeonMessageHandler(responseHandler, 3), 3))
    }

    fun hasViewOfType(view: View, vararg viewTypes: Class<*>): Boolean = contains(view, PigeonMessageHandler(viewTypes, 4))

    /**
     * Depth-first: a view is tested before its children, the search stops at the first match, and
     * a view that is not a ViewGroup ends its branch.
     */
    private fun contains(view: View, matcher: ViewMatcher): Boolean =
        matcher.matchesViewClass(view) || (view is ViewGroup && (0 until view.childCount).any { contains(view.getChildAt(it), matcher) })

    private companion object {
        // The Address getter of each AddressFieldQuery kind, in order.
        val ADDRESS_GETTERS = listOf(
            "getAddressLine", "hasLongitude", "getAdminArea", "getCountryCode", "getCountryName", "getFeatureName",
            "getLatitude", "getLocale", "getLocality", "getLongitude", "getMaxAddressLineIndex", "getPhone",
            "getPostalCode", "getPremises", "getSubAdminArea", "getSubLocality", "getSubThoroughfare",
            "getThoroughfare", "getUrl", "hasLatitude",
        )
    }
}
