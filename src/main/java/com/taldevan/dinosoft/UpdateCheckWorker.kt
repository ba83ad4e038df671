/*
 * Runs in WorkManager as a daily check on a connected network. It fetches and caches the catalog,
 * counts the entries whose catalog version code is above the installed one, and posts one
 * notification if there are any. A failed fetch returns retry so WorkManager runs it again later.
 * A successful fetch returns success whether or not updates exist. schedule enqueues the work
 * under one unique name with KEEP, so calling it on every start doesn't reset the schedule.
 */
package com.taldevan.dinosoft

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background update check: refreshes the catalog and notifies when updates are available. */
class UpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val entries = try {
            CatalogRepository.fetchAndCache(applicationContext)
        } catch (e: Exception) {
            Log.w(TAG, "event=update_check_failed error=${e.message}")
            // Nothing is counted or notified when the fetch throws. The cached catalog is left to
            // CatalogRepository.
            return Result.retry()
        }
        // A package that isn't installed gives a null code, which maps to NotInstalled and is not
        // counted. Installed 2 with catalog 3 counts. Installed 3 or 4 does not.
        val n = entries.count { appUpdateState(installedCode(it.id), it.versionCode) == AppUpdateState.UpdateAvailable }
        // Builds the singular or plural text, e.g. n = 1 gives "1 update available" and n = 3
        // gives "3 updates available".
        if (n > 0) notify("$n update${if (n == 1) "" else "s"} available")
        return Result.success()
    }

    /**
     * NameNotFoundException means the package isn't on the device, so null stands for not
     * installed.
     */
    private fun installedCode(id: String): Long? = try {
        applicationContext.packageManager.getPackageInfo(id, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    private fun notify(text: String) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists is allowed, so this runs on every notify rather
        // than once.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Uses a fixed id, so a later check replaces the earlier notification instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL = "updates"
        private const val NOTIFICATION_ID = 1
        private const val WORK_NAME = "update-check"

        /** Enqueues the daily check once; an already scheduled check is kept. */
        fun schedule(context: Context) {
            // One day between runs, and only with a network connection, because the check needs
            // the catalog server.
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
