/*
 * Converts values crossing the channels: encode replaces objects of the listed Android and
 * geocoding classes with InstanceReference values, and decode turns references back into objects
 * through the shared InstanceManager. An object seen for the first time is registered as
 * host-created and announced on its class's pigeon_newInstance channel with its new identifier.
 * The reply's outcome reaches the caller's callback through completeWithResult, which also logs
 * failures.
 */
package geocoding

import android.graphics.Point
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log
import app.platform.channels.InstanceManager
import app.platform.channels.InstanceReference
import app.platform.channels.PigeonMessageHandler
import java.security.cert.X509Certificate
import java.util.Locale
import messaging.Messenger

class CoordinateBounds(
    val lowerLatitude: Double,
    val lowerLongitude: Double,
    val upperLatitude: Double,
    val upperLongitude: Double,
)

class InstanceCallback(val callback: (Result<Any?>) -> Unit)

class PigeonFlutterError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

// Holds the instances shared with the other side and turns them into references on the channels.
class PigeonInstanceRegistrar(val messenger: Messenger) {
    val instanceManager = InstanceManager(this)

    /** Replaces each object of a class that the other side knows with its reference, announcing new ones. */
    fun encode(value: Any?, callback: (Result<Any?>) -> Unit = {}): Any? {
        // Each element is encoded separately with the same callback, so a list holding two new
        // objects sends two announcements.
        if (value is List<*>) return value.map { encode(it, callback) }
        // The first class whose isInstance accepts the value wins, subclasses included; null and
        // unlisted values come back unchanged.
        val (_, kind, name) = NEW_INSTANCE_CHANNELS.firstOrNull { it.first.isInstance(value) } ?: return value
        val known = instanceManager.getIdentifier(value!!)
        // Already known by identity: the existing reference is reused and nothing is announced
        // again.
        if (known != null) return InstanceReference(known)
        val identifier = instanceManager.addHostCreatedInstance(value)
        // The object is registered before the send and the reference is returned without waiting
        // for the reply, so it decodes even when the announcement fails.
        messenger.send("$name.pigeon_newInstance", listOf(identifier), PigeonMessageHandler(InstanceCallback(callback), kind))
        return InstanceReference(identifier)
    }

    fun decode(value: Any?): Any? = when (value) {
        is InstanceReference -> instanceManager.getInstance(value.identifier)
        is List<*> -> value.map { decode(it) }
        else -> value
    }

    companion object {
        const val WEBVIEW_PREFIX = "dev.flutter.pigeon.webview_flutter_android."
        const val GEOCODING_PREFIX = "dev.flutter.pigeon.geocoding_android."

        // The class of each object that the other side creates through a pigeon_newInstance channel,
        // with the kind of PigeonMessageHandler that takes the reply.
        private val NEW_INSTANCE_CHANNELS = listOf(
            Triple(Point::class.java, 1, "${WEBVIEW_PREFIX}WebViewPoint"),
            Triple(X509Certificate::class.java, 2, "${WEBVIEW_PREFIX}X509Certificate"),
            Triple(Address::class.java, 6, "${GEOCODING_PREFIX}Address"),
            Triple(Build::class.java, 7, "${GEOCODING_PREFIX}Build"),
            Triple(Geocoder::class.java, 9, "${GEOCODING_PREFIX}Geocoder"),
            Triple(CoordinateBounds::class.java, 10, "${GEOCODING_PREFIX}GeographicBounds"),
            Triple(Locale::class.java, 12, "${GEOCODING_PREFIX}Locale"),
        )

        fun completeWithResult(name: String, callback: (Result<Any?>) -> Unit, result: Result<Any?>) {
            // The callback runs whether the result is a success or a failure; only failures are
            // logged.
            result.exceptionOrNull()?.let { Log.e("PigeonProxyApiRegistrar", "Failed to create new $name instance: $it") }
            callback(result)
        }
    }
}
