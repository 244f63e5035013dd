package app.platform.channels

import geocoding.PigeonInstanceRegistrar

typealias NewInstanceRequest = geocoding.InstanceCallback
typealias PigeonError = geocoding.PigeonFlutterError
typealias WebKitProxyApi = geocodingapi.ProxyApi
typealias WebKitInstance = geocodingapi.ProxyInstance

// An object shared with the other side, as it goes over a channel.
data class InstanceReference(val identifier: Long)

object PigeonUtils {
    fun reportError(error: PigeonError, name: String, callback: (Result<Any?>) -> Unit) {
        PigeonInstanceRegistrar.completeWithResult(name, callback, Result.failure(error))
    }

    fun reportConnectionError(code: String, message: String, details: String, name: String, callback: (Result<Any?>) -> Unit) {
        reportError(PigeonError(code, message, details), name, callback)
    }

    // Code 2: the last known location could not be read; code 3: the location settings could not be checked.
    fun errorCode(code: Int): String = if (code == 2) "LOCATION_UNAVAILABLE" else "LOCATION_SETTINGS_UNAVAILABLE"

    fun errorDescription(code: Int): String =
        if (code == 2) "The last known location could not be read." else "The location settings could not be checked."
}
