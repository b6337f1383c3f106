// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which is not served on
// Maven Central: an already finished result or failure whose listeners run when added.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        // The listener runs at once on the calling thread, while Play services posts it to the
        // main thread.
        listener.onComplete(this)
        return this
    }
}
