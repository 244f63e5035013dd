/*
 * Keeps two identifier maps for objects shared over the channels: identifiers the other side chose
 * map strongly to their objects, while objects created here get identifiers from 65536 upward and
 * are held only through weak references tied to one ReferenceQueue. A runnable on the main looper
 * drains that queue every 3000 ms, sends each collected object's identifier on the
 * removeStrongReference channel, then reposts itself. Construction starts that cycle,
 * stopFinalizationListener ends it, and afterwards warnIfFinalizationStopped logs a warning.
 */
package app.platform.channels

import android.os.Handler
import android.os.Looper
import android.util.Log
import geocoding.PigeonInstanceRegistrar
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

// Objects shared with the other side, by identifier: those it created are held strongly, those
// created here weakly, and the other side is told when one of those is collected.
class InstanceManager(private val registrar: PigeonInstanceRegistrar) {
    private val strongInstances = HashMap<Long, Any>()
    private val weakInstances = HashMap<Reference<*>, Long>()
    private val collected = ReferenceQueue<Any>()
    private var nextIdentifier = MIN_HOST_CREATED_IDENTIFIER
    private var finalizationStopped = false
    private val handler = Handler(Looper.getMainLooper())
    private val finalizationListener = object : Runnable {
        override fun run() {
            while (true) {
                // poll gives null once the queue is empty, which ends the loop; a reference no
                // longer in the map is skipped.
                val identifier = weakInstances.remove(collected.poll() ?: break) ?: continue
                registrar.messenger.send(
                    "${PigeonInstanceRegistrar.GEOCODING_PREFIX}PigeonInternalInstanceManager.removeStrongReference",
                    listOf(identifier), PigeonMessageHandler(InstanceReference(identifier), 5)
                )
            }
            handler.postDelayed(this, CLEANUP_INTERVAL_MILLIS)
        }
    }

    init {
        handler.postDelayed(finalizationListener, CLEANUP_INTERVAL_MILLIS)
    }

    fun addInstance(instance: Any, identifier: Long) {
        strongInstances[identifier] = instance
    }

    fun addDartCreatedInstance(instance: Any, identifier: Long) = addInstance(instance, identifier)

    /**
     * The first host object gets 65536 and the next 65537; the counter only grows, so identifiers
     * are not reused.
     */
    fun addHostCreatedInstance(instance: Any): Long {
        val identifier = nextIdentifier++
        weakInstances[WeakReference(instance, collected)] = identifier
        return identifier
    }

    /**
     * Lookups by identifier scan the weak map, and a collected object gives null just as an
     * unknown identifier does.
     */
    fun getInstance(identifier: Long): Any? =
        strongInstances[identifier] ?: weakInstances.entries.firstOrNull { it.value == identifier }?.key?.get()

    /**
     * Matches by identity, not equals, so an equal but distinct object is not found.
     */
    fun getIdentifier(instance: Any): Long? =
        strongInstances.entries.firstOrNull { it.value === instance }?.key
            ?: weakInstances.entries.firstOrNull { it.key.get() === instance }?.value

    fun stopFinalizationListener() {
        handler.removeCallbacks(finalizationListener)
        finalizationStopped = true
    }

    fun warnIfFinalizationStopped() {
        if (finalizationStopped) {
            Log.w("PigeonInstanceManager", "The finalization listener has stopped; objects collected now are not reported.")
        }
    }

    private companion object {
        // Identifiers below this one are the other side's.
        const val MIN_HOST_CREATED_IDENTIFIER = 65536L
        const val CLEANUP_INTERVAL_MILLIS = 3000L
    }
}
