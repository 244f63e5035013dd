package app.location

import android.util.Log
import geocoding.PigeonFlutterError

typealias ResultSink = channel.MessageReply
typealias GeocoderSource = geocodingapi.ProxyApi

fun interface Callback<T> {
    fun query(request: T, sink: ResultSink)
}

// The replies of a channel call: [value] on success, [code, message, details] on failure.
object Results {
    fun success(value: Any?): List<Any?> = listOf(value)

    fun failure(exception: Throwable): List<Any?> =
        if (exception is PigeonFlutterError) {
            listOf(exception.code, exception.errorMessage, exception.details)
        } else {
            listOf(exception.javaClass.simpleName, exception.toString(), "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
        }
}
