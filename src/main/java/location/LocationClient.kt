package location

import android.location.Location
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task

// The device's location services, handed in by the host.
interface LocationClient {
    fun getLastLocation(): Task<Location>

    fun checkLocationSettings(): Task<LocationSettingsResponse>
}

fun interface LocationResultCallback {
    fun onFailure(code: Int)
}
