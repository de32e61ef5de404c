/*
 * Serializes suspend operations on an IO scope by chaining each new coroutine to the job in tail,
 * which is read and replaced under the instance lock. After close, submit returns false and the
 * finalizer is queued last; the scope is then cancelled even if the finalizer throws.
 */
package com.melravex.vpnapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs submitted operations one after another, in submission order.
 */
class VpnOperationQueue {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var tail: Job? = null
    private var closed = false

    fun submit(operation: suspend () -> Unit): Boolean = synchronized(this) {
        if (closed) return false
        append(operation)
        true
    }

    fun close(finalizer: suspend () -> Unit): Unit = synchronized(this) {
        if (closed) return
        closed = true
        append {
            try {
                finalizer()
            } finally {
                scope.cancel()
            }
        }
    }

    private fun append(operation: suspend () -> Unit) {
        val previous = tail
        // Each operation waits for the one queued before it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // join returns normally even when the previous job failed, so a failing operation does
            // not block later ones.
            previous?.join()
            operation()
        }
        tail = job
        job.start()
    }
}
