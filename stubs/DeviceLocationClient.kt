// Stand-in for the device's location services: it reads Android's LocationManager and hands back
// tasks that are already complete.
package stubs

import android.content.Context
import android.location.LocationManager
import location.LocationClient
import settings.SettingsCheckResult
import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask

class DeviceLocationClient(context: Context) : LocationClient {
    private val manager = context.getSystemService(LocationManager::class.java)!!

    override fun checkLocationSettings(): PendingTask {
        val states = SettingsCheckResult.States(
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
        )
        return CompletedTask(SettingsCheckResult(SettingsCheckResult.Response(states)), null)
    }

    override fun getLastLocation(): PendingTask {
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        return CompletedTask(location, if (location == null) IllegalStateException("No last known GPS location") else null)
    }
}

/** A task that has already ended, with [result] or, when it failed, [exception]. */
class CompletedTask(private val result: Any?, private val exception: Exception?) : PendingTask {
    override fun isSuccessful() = exception == null

    override fun getResult() = result

    override fun addOnCompleteListener(listener: CompleteListener): PendingTask = apply { listener.handleResult(this) }

    override fun addOnFailureListener(listener: FailureListener): PendingTask =
        apply { if (exception != null) listener.onError(exception) }
}
