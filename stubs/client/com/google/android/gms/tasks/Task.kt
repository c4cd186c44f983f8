// Stand-in for com.google.android.gms.tasks (Google Play services Tasks API): Task with its success and
// failure listeners. A Task here is born completed (a result) or failed (an exception); listeners are
// called on the main thread, posted to the main Looper, as the Play services client does by default.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/**
 * Unlike the real Task, there is no getResult, isSuccessful or continuation; results are read only
 * through the two listeners.
 */
class Task<TResult> private constructor(private val result: TResult?, private val exception: Exception?) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) mainHandler.post { listener.onSuccess(result as TResult) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let { e -> mainHandler.post { listener.onFailure(e) } }
        return this
    }

    companion object {
        internal fun <T> forResult(result: T): Task<T> = Task(result, null)
        internal fun <T> forException(e: Exception): Task<T> = Task(null, e)
    }
}
