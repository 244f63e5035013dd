package tasks

interface PendingTask {
    fun isSuccessful(): Boolean

    fun getResult(): Any?

    fun addOnCompleteListener(listener: CompleteListener): PendingTask

    fun addOnFailureListener(listener: FailureListener): PendingTask
}

fun interface CompleteListener {
    fun handleResult(value: PendingTask)
}

fun interface FailureListener {
    fun onError(e: Exception?)
}
