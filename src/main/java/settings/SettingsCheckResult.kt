package settings

class SettingsCheckResult(val response: Response) {
    class Response(val states: States?)

    class States(val gpsUsable: Boolean, val networkUsable: Boolean)
}
