/*
 * Installs an APK through a PackageInstaller session. The session is created with the file's size,
 * the file is streamed into it as "base.apk" and synced, and the session is committed with a
 * broadcast PendingIntent aimed at InstallResultReceiver. The result comes back to that receiver
 * after commit returns. canInstall reports whether this app is allowed to request package
 * installs.
 */
package com.taldevan.dinosoft

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import java.io.File
import java.io.FileInputStream

object ApkInstaller {
    fun canInstall(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun install(context: Context, file: File) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())

        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            try {
                FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the staged bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
            } catch (e: Exception) {
                // A failed copy drops the session and its staged data instead of leaving it open.
                session.abandon()
                throw e
            }

            val intent = Intent(context, InstallResultReceiver::class.java)
                .setPackage(context.packageName)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            session.commit(pendingIntent.intentSender)
        }

        // The log line only records that the commit happened, because the install result arrives
        // later.
        Log.i(
            TAG,
            "event=install_session_committed session=$sessionId bytes=${file.length()}"
        )
    }
}
