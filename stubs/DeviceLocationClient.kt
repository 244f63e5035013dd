// Stand-in for the device's location services: it reads Android's LocationManager and hands back
// tasks that are already complete.
package stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import location.LocationClient

class DeviceLocationClient(context: Context) : LocationClient {
    private val manager = context.getSystemService(LocationManager::class.java)!!

    override fun checkLocationSettings(): Task<LocationSettingsResponse> {
        val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // The states are gps, network and BLE usable, then gps, network and BLE present.
        val states = LocationSettingsStates(gps, network, false, gps, network, false)
        return Tasks.forResult(LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, states)))
    }

    override fun getLastLocation(): Task<Location> {
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: return Tasks.forException(IllegalStateException("No last known GPS location"))
        return Tasks.forResult(location)
    }
}
