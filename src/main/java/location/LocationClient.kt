package location

import tasks.PendingTask

// The device's location services, handed in by the host.
interface LocationClient {
    fun getLastLocation(): PendingTask

    fun checkLocationSettings(): PendingTask
}

fun interface LocationResultCallback {
    fun onFailure(code: Int)
}
