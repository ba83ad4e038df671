/*
 * Translates PackageInstaller status broadcasts into InstallResult events on InstallEvents and
 * logs each outcome. A pending-user-action status emits nothing and instead launches the system
 * confirmation intent, whose answer arrives as a later broadcast.
 */
package com.taldevan.dinosoft

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status is treated as STATUS_FAILURE, so it reaches the generic
        // failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed"

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "event=install_success")
                InstallEvents.emit(InstallResult.Success)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than an activity.
                confirm?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    ?.let { context.startActivity(it) }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                Log.i(TAG, "event=install_cancelled")
                InstallEvents.emit(InstallResult.Failed("Install cancelled"))
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                Log.w(TAG, "event=install_blocked message=$message")
                InstallEvents.emit(InstallResult.Blocked)
            }
            else -> {
                Log.e(TAG, "event=install_failed status=$status message=$message")
                InstallEvents.emit(InstallResult.Failed(message))
            }
        }
    }
}
