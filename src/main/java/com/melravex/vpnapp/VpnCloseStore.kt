/*
 * Close contexts of sessions, kept in filesDir/vpn/close.store as JSON: uuid -> {context,
 * requested}. A requested context is one whose session must be closed on the server;
 * VpnCloseJobService sends the close and drops the context once the server acknowledges it.
 */
package com.melravex.vpnapp

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.io.Closeable
import java.io.File
import org.json.JSONObject

class VpnCloseStore(context: Context) : Closeable {
    companion object {
        private const val JOB_ID = 4242
        private val lock = Any()

        /** Schedules the close job when any context is requested; force replaces a pending job. */
        fun schedule(context: Context, force: Boolean = false) {
            val pending = VpnCloseStore(context).use { it.requested().isNotEmpty() }
            if (!pending) return
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (!force && scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, VpnCloseJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build())
        }
    }

    private val file = File(context.filesDir, "vpn/close.store")
    private val entries: JSONObject = synchronized(lock) {
        if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }

    fun remember(closeContext: String): String {
        val uuid = JSONObject(closeContext).getString("uuid")
        val requested = entries.optJSONObject(uuid)?.optBoolean("requested") ?: false
        entries.put(uuid, JSONObject().put("context", closeContext).put("requested", requested))
        save()
        return uuid
    }

    fun request(uuid: String) {
        entries.optJSONObject(uuid)?.put("requested", true) ?: return
        save()
    }

    fun requestOrphaned(): Int {
        var count = 0
        for (uuid in entries.keys()) {
            val entry = entries.getJSONObject(uuid)
            if (!entry.optBoolean("requested")) {
                entry.put("requested", true)
                count++
            }
        }
        if (count > 0) save()
        return count
    }

    /** The requested close contexts, by uuid. */
    fun requested(): Map<String, JSONObject> =
        entries.keys().asSequence()
            .filter { entries.getJSONObject(it).optBoolean("requested") }
            .associateWith { JSONObject(entries.getJSONObject(it).getString("context")) }

    fun forget(uuid: String) {
        entries.remove(uuid)
        save()
    }

    private fun save() = synchronized(lock) {
        file.parentFile?.mkdirs()
        val staged = File("${file.path}.tmp")
        staged.writeText(entries.toString())
        staged.renameTo(file)
    }

    override fun close() {}
}
