/*
 * Sends the peer close request from a JobService on an IO coroutine scope. onStartJob launches
 * closeOutOfBand, which passes back its socket through a callback so that onStopJob and onDestroy
 * can close it. Both of those bump generation under the service's monitor, which the coroutine
 * holds from its last check through jobFinished, so an outdated coroutine neither clears the
 * socket nor calls jobFinished.
 */
package com.melravex.vpnapp

import android.app.job.JobParameters
import android.app.job.JobService
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs the peer close request as a scheduled job. Each start bumps [generation], so a stopped or
 * superseded run does not report its result.
 */
class VpnCloseJobService : JobService() {
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  private var task: Job? = null
  @Volatile private var socket: Socket? = null
  @Volatile private var generation = 0

  override fun onStartJob(params: JobParameters): Boolean {
    val jobGeneration = synchronized(this) { ++generation }
    task =
        scope.launch {
          val ok = jobGeneration == generation && closeOutOfBand(params) { socket = it }
          synchronized(this@VpnCloseJobService) {
            if (jobGeneration == generation) {
              socket = null
              // The second argument asks for a reschedule, so only a failed close is retried.
              jobFinished(params, !ok)
            }
          }
        }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    synchronized(this) { generation++ }
    task?.cancel()
    socket?.close()
    // Ask the scheduler to run the job again later.
    return true
  }

  override fun onDestroy() {
    synchronized(this) { generation++ }
    scope.cancel()
    socket?.close()
    super.onDestroy()
  }
}
