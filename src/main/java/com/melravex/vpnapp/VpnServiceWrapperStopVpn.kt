/*
 * Stops the engine and finishes startId; a stale expectedGeneration only finishes it when nothing
 * runs.
 */
package com.melravex.vpnapp

internal suspend fun VpnServiceWrapper.runStopVpn(expectedGeneration: String?, startId: Int) {
    if (expectedGeneration != null && expectedGeneration != generation) {
        if (!VpnServiceWrapper._isRunning) finishStop(startId)
        return
    }
    stopEngine()
    finishStop(startId)
}
