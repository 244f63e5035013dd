package geocodingapi

import geocoding.PigeonInstanceRegistrar

class ProxyApi(val registrar: PigeonInstanceRegistrar)

// The object that a default constructor on the other side creates.
class ProxyInstance(val api: ProxyApi)
