package methods

// The reply to a method call, handed in by the host.
interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
