// Stand-in for the Anko library (not served): only doAsync, which this app calls.
package org.jetbrains.anko

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// Daemon threads, so a task that blocks forever (e.g. on a device read) does not keep the process alive.
private val asyncExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

/** Runs [task] on a background thread. An exception from the task is printed, not thrown. */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> {
    val receiver = this
    return asyncExecutor.submit(Callable {
        try {
            receiver.task()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    })
}
