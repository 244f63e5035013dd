/*
 * Bundles several callback roles into one object: a channel message handler, a reply listener, a
 * view-class matcher, and a completion and failure listener for location-settings tasks. `target`
 * carries the context for each use and `kind` picks which branch of onMessage or handleCall runs.
 * Replies to Flutter-side instance-creation calls are forwarded as errors to the callback held by
 * the target. Incoming calls register a new native instance under a Dart-chosen identifier and
 * reply with a success or error envelope. Each branch casts `target` to its own type, so the
 * creator must pair every kind with the matching target or a ClassCastException follows.
 */
package app.platform.channels

import android.util.Log
import android.view.View
import channel.MessageReply
import channel.ResultHolder
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import geocoding.CoordinateBounds
import geocoding.InstanceCallback
import geocoding.PigeonFlutterError
import geocoding.PigeonInstanceRegistrar
import geocodingapi.ProxyApi
import geocodingapi.ProxyInstance
import keyevents.KeyEventResponseHandler
import location.LocationResultCallback
import messaging.MessageHandler
import messaging.ReplyListener
import org.json.JSONException
import org.json.JSONObject
import views.ViewMatcher

// Shared callback implementation; `kind` selects which handler body runs for `target`.
class PigeonMessageHandler : MessageHandler, ReplyListener, ViewMatcher, OnCompleteListener<LocationSettingsResponse>, OnFailureListener {

    /**
     * Fixed at construction; onMessage acts on 1, 2, 5, 6, 7, 9, 10 and 12 and sends every other
     * value to the key-event branch, while handleCall acts on 0 and 8 and sends every other value
     * to the bounds branch.
     */
    @JvmField
    val kind: Int

    /**
     * Its type depends on both the kind and the interface method called, for example a
     * LocationResultCallback for onFailure or an Array<Class<*>> for matchesViewClass.
     */
    @JvmField
    val target: Any?

    constructor(target: Any?, kind: Int) {
        this.target = target
        this.kind = kind
    }

    /**
     * The exception is neither logged nor forwarded; only the fixed code 2 reaches the
     * LocationResultCallback.
     */
    override fun onFailure(e: Exception) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (target as LocationResultCallback).onFailure(2)
    }

    @Suppress("UNCHECKED_CAST")
    override fun matchesViewClass(view: View?): Boolean {
        // The cast is unchecked, so the element types are only tested when isInstance runs.
        val targetClasses = target as Array<Class<*>>
        // Returns true if the view is an instance of at least one listed class; an empty array
        // gives false, and so does a null view because isInstance(null) is false.
        return targetClasses.any { it.isInstance(view) }
    }

    override fun onMessage(obj: Any?) {
        // A List reply with more than one element is read as an error triple [code, message,
        // details]; a List of zero or one element, such as [null], is success and nothing is done;
        // any non-List reply, null included, is treated as an unreachable channel.
        when (kind) {
            1 -> {
                val callback = (target as NewInstanceRequest).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        // Example: the reply ["bad-arg", "Bad value", null] becomes
                        // PigeonError("bad-arg", "Bad value", null) reported under "WebViewPoint";
                        // details may be null because of the String? cast.
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonUtils.reportError(PigeonError(code, message, details), "WebViewPoint", callback)
                    }
                } else {
                    // Connection failures carry an empty details string and the same type name
                    // used for the error-triple path.
                    PigeonUtils.reportConnectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "", "WebViewPoint", callback
                    )
                }
            }
            2 -> {
                val callback = (target as NewInstanceRequest).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonUtils.reportError(PigeonError(code, message, details), "X509Certificate", callback)
                    }
                } else {
                    PigeonUtils.reportConnectionError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "", "X509Certificate", callback
                    )
                }
            }
            5 -> {
                // The identifier is used only in the log line; no callback is completed for this
                // kind.
                val identifier = (target as InstanceReference).identifier
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        // The failure is only reported through the log.
                        Result.failure<Unit>(PigeonFlutterError(code, message, details))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    Result.failure<Unit>(
                        PigeonFlutterError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            // From here on, errors go through PigeonInstanceRegistrar.completeWithResult as a
            // Result.failure wrapping PigeonFlutterError, labelled with the type name, rather than
            // through PigeonUtils.
            6 -> {
                val callback = (target as NewInstanceRequest).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonInstanceRegistrar.completeWithResult(
                            "Address", callback,
                            Result.failure<Any?>(PigeonFlutterError(code, message, details))
                        )
                    }
                } else {
                    PigeonInstanceRegistrar.completeWithResult(
                        "Address", callback,
                        Result.failure<Any?>(
                            PigeonFlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Address.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            7 -> {
                val callback = (target as NewInstanceRequest).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonInstanceRegistrar.completeWithResult(
                            "Build", callback,
                            Result.failure<Any?>(PigeonFlutterError(code, message, details))
                        )
                    }
                } else {
                    PigeonInstanceRegistrar.completeWithResult(
                        "Build", callback,
                        Result.failure<Any?>(
                            PigeonFlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Build.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            9 -> {
                // Unlike kinds 6, 7 and 10, the callback here comes from an InstanceCallback
                // rather than a NewInstanceRequest.
                val callback = (target as InstanceCallback).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonInstanceRegistrar.completeWithResult(
                            "Geocoder", callback,
                            Result.failure<Any?>(PigeonFlutterError(code, message, details))
                        )
                    }
                } else {
                    PigeonInstanceRegistrar.completeWithResult(
                        "Geocoder", callback,
                        Result.failure<Any?>(
                            PigeonFlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Geocoder.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            10 -> {
                val callback = (target as NewInstanceRequest).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonInstanceRegistrar.completeWithResult(
                            "GeographicBounds", callback,
                            Result.failure<Any?>(PigeonFlutterError(code, message, details))
                        )
                    }
                } else {
                    PigeonInstanceRegistrar.completeWithResult(
                        "GeographicBounds", callback,
                        Result.failure<Any?>(
                            PigeonFlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.GeographicBounds.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            12 -> {
                // Same source of callback as kind 9.
                val callback = (target as InstanceCallback).callback
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        PigeonInstanceRegistrar.completeWithResult(
                            "Locale", callback,
                            Result.failure<Any?>(PigeonFlutterError(code, message, details))
                        )
                    }
                } else {
                    PigeonInstanceRegistrar.completeWithResult(
                        "Locale", callback,
                        Result.failure<Any?>(
                            PigeonFlutterError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.geocoding_android.Locale.pigeon_newInstance'.",
                                ""
                            )
                        )
                    )
                }
            }
            else -> {
                // Here the target is itself a PigeonMessageHandler, and its own target is the
                // KeyEventResponseHandler, so this handler wraps another one.
                val responseHandler = (target as PigeonMessageHandler).target as KeyEventResponseHandler
                // Defaults to false, so a null reply or a JSON object without a readable "handled"
                // flag is still answered, as not handled.
                var handled = false
                if (obj != null) {
                    try {
                        // getBoolean throws JSONException when the key is missing or is not a
                        // boolean; that case is logged and `handled` stays false.
                        handled = (obj as JSONObject).getBoolean("handled")
                    } catch (err: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $err")
                    }
                }
                // Called exactly once on every path through this branch, so the waiting response
                // handler always gets an answer.
                responseHandler.onResponse(handled)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleCall(obj: Any?, messageReply: MessageReply) {
        // Kind 0 registers a WebKitInstance, kind 8 a ProxyInstance, and every other kind a
        // CoordinateBounds built from the message.
        when (kind) {
            0 -> {
                val source = target as WebKitProxyApi
                // These casts sit outside the try, so only exceptions thrown while registering are
                // turned into an error reply.
                val list = obj as List<Any?>
                val identifier = list[0] as Long
                val result: List<Any?> = try {
                    source.registrar.instanceManager.addDartCreatedInstance(WebKitInstance(source), identifier)
                    // Success is the one-element list [null]; errors are always three-element
                    // lists, which lets the Dart side tell them apart by length.
                    listOf(null)
                } catch (err: Throwable) {
                    if (err is PigeonError) {
                        listOf(err.code, err.errorMessage, err.details)
                    } else {
                        // Example: IllegalStateException("taken") becomes
                        // ["IllegalStateException", "java.lang.IllegalStateException: taken",
                        // "Cause: null, Stacktrace: ..."].
                        listOf(err.javaClass.simpleName, err.toString(), "Cause: ${err.cause}, Stacktrace: ${Log.getStackTraceString(err)}")
                    }
                }
                // Sent once on both the success and the error path.
                messageReply.reply(result)
            }
            8 -> {
                val source = target as ProxyApi
                val list = obj as List<Any?>
                val identifier = list[0] as Long
                val result: List<Any?> = try {
                    val instanceManager = source.registrar.instanceManager
                    val instance = ProxyInstance(source)
                    // Called before addInstance here and in the bounds branch, so it runs before
                    // each new instance is stored.
                    instanceManager.warnIfFinalizationStopped()
                    instanceManager.addInstance(instance, identifier)
                    listOf(null)
                } catch (err: Throwable) {
                    // Here PigeonFlutterError, not PigeonError, gets the code, message and details
                    // form; any other throwable uses the generic class-name form.
                    if (err is PigeonFlutterError) {
                        listOf(err.code, err.errorMessage, err.details)
                    } else {
                        listOf(err.javaClass.simpleName, err.toString(), "Cause: ${err.cause}, Stacktrace: ${Log.getStackTraceString(err)}")
                    }
                }
                messageReply.reply(result)
            }
            else -> {
                val source = target as ProxyApi
                val list = obj as List<Any?>
                val identifier = list[0] as Long
                // Indices 1 to 4 hold the lower latitude, lower longitude, upper latitude and
                // upper longitude in that order. Example: [7, 10.0, 20.0, 11.0, 21.0] stores
                // CoordinateBounds(10.0, 20.0, 11.0, 21.0) under identifier 7; no ordering between
                // lower and upper is checked in this code.
                val lowerLatitude = list[1] as Double
                val lowerLongitude = list[2] as Double
                val upperLatitude = list[3] as Double
                val upperLongitude = list[4] as Double
                val result: List<Any?> = try {
                    val instanceManager = source.registrar.instanceManager
                    // The bounds object is built inside the try, so a failure there is also
                    // encoded as an error reply.
                    val bounds = CoordinateBounds(lowerLatitude, lowerLongitude, upperLatitude, upperLongitude)
                    instanceManager.warnIfFinalizationStopped()
                    instanceManager.addInstance(bounds, identifier)
                    listOf(null)
                } catch (err: Throwable) {
                    if (err is PigeonFlutterError) {
                        listOf(err.code, err.errorMessage, err.details)
                    } else {
                        listOf(err.javaClass.simpleName, err.toString(), "Cause: ${err.cause}, Stacktrace: ${Log.getStackTraceString(err)}")
                    }
                }
                messageReply.reply(result)
            }
        }
    }

    override fun onComplete(value: Task<LocationSettingsResponse>) {
        // The ResultHolder's result must receive exactly one success or error call; each branch
        // below returns after making it.
        val source = target as ResultHolder
        if (!value.isSuccessful()) {
            // A failed task reports error code 3 and returns early, so success is never also sent.
            source.result.error(PigeonUtils.errorCode(3), PigeonUtils.errorDescription(3), null)
            return
        }
        // getResult is read only after isSuccessful is true.
        val settingsResult = value.getResult()
        if (settingsResult != null) {
            val states = settingsResult.locationSettingsStates
            // Null settings states count as unusable for both providers.
            val gpsUsable = states != null && states.isGpsUsable
            val networkUsable = states != null && states.isNetworkLocationUsable
            // Reports true if either provider is usable; for example, GPS false and network true
            // gives true, while both false gives success(false), not an error.
            source.result.success(gpsUsable || networkUsable)
            return
        }
        // Reached only when the task succeeded but returned a null response, which is reported
        // with the same code 3 as a failed task.
        source.result.error(PigeonUtils.errorCode(3), PigeonUtils.errorDescription(3), null)
    }
}
