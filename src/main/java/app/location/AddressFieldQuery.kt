/*
 * Answers single-field lookups on an Android Address. A caller passes a list whose first element
 * is the Address, and AddressFieldQuery reads one property chosen by its fixed kind code. The
 * value, or any exception thrown while reading it, is wrapped by Results and handed to the sink in
 * one reply. All branches of query share the same shape: cast the arguments, read inside a try,
 * then reply.
 */
package app.location

import android.location.Address

// kind selects which Address property is read and replied; unknown kinds fall back to hasLatitude().
class AddressFieldQuery(val geocoder: GeocoderSource, val kind: Int) : Callback<Any?> {
    /**
     * The casts and the args[0] lookup sit outside each try, so a non-list request, an empty list
     * or a first element that is not an Address throws out of query and sends no reply. Only
     * errors from the property read itself become failure replies.
     */
    override fun query(request: Any?, sink: ResultSink) {
        return when (kind) {
            0 -> {
                // Kind 0 is the only branch that needs two arguments: the Address, then the line
                // index at position 1.
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                // The index must arrive as a boxed Long, because an Int would fail this cast. It
                // is narrowed with toInt, which keeps only the low 32 bits, so 4294967297 becomes
                // 1.
                val indexArg = args[1] as Long
                val wrapped: List<Any?> = try {
                    // A negative index makes getAddressLine throw inside the try, so the caller
                    // gets a failure reply rather than an exception. An index past the last line
                    // yields null, which is wrapped as a success.
                    Results.success(addressArg.getAddressLine(indexArg.toInt()))
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                // Exactly one reply is sent per call, whether the read succeeded or failed.
                sink.reply(wrapped)
            }
            1 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // Kinds 1 and 9 pair up: getLongitude throws when no longitude was set, so
                    // checking this flag first avoids a failure reply from kind 9.
                    Results.success(addressArg.hasLongitude())
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            2 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.adminArea)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            3 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.countryCode)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            4 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.countryName)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            5 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.featureName)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            6 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // Throws when the Address has no latitude, which surfaces as a failure reply.
                    // The fallback branch can be used to check beforehand.
                    Results.success(addressArg.latitude)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            7 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // The Locale object is passed to Results unchanged, with no conversion to a
                    // string tag.
                    Results.success(addressArg.locale)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            8 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.locality)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            9 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // Like latitude, this read fails when no longitude is set, and the error comes
                    // back through Results.failure.
                    Results.success(addressArg.longitude)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            10 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // Widened to Long so it matches the Long index that kind 0 accepts. An Address
                    // with three lines reports 2, so valid indices for kind 0 are 0 through 2, and
                    // an Address with no lines reports -1.
                    Results.success(addressArg.maxAddressLineIndex.toLong())
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            11 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.phone)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            12 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.postalCode)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            13 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    // Every string field from kind 2 onward can be null when the Address lacks it.
                    // A null read is still a success reply.
                    Results.success(addressArg.premises)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            14 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.subAdminArea)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            15 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.subLocality)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            16 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.subThoroughfare)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            17 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.thoroughfare)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            18 -> {
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.url)
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
            else -> {
                // Any kind outside 0 to 18, such as 19 or -1, lands here and reports whether a
                // latitude is set. It is the partner check for kind 6.
                val args = request as List<Any?>
                val addressArg = args[0] as Address
                val wrapped: List<Any?> = try {
                    Results.success(addressArg.hasLatitude())
                } catch (exception: Throwable) {
                    Results.failure(exception)
                }
                sink.reply(wrapped)
            }
        }
    }
}
