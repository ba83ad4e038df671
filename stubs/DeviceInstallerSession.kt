package com.taldevan.dinosoft

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Stand-in for the system installer behind a PackageInstaller session (register it with
 * @Config(shadows = [DeviceInstallerSession::class])): commit installs the written APK into the
 * package manager and sends the session's status intent with EXTRA_STATUS, as a device does.
 */
@Implements(PackageInstaller.Session::class)
class DeviceInstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

    @Implementation
    override fun fsync(out: OutputStream) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val context = RuntimeEnvironment.getApplication()
        val status = nextStatus.also { nextStatus = PackageInstaller.STATUS_SUCCESS }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            val apk = File.createTempFile("session", ".apk", context.cacheDir).apply { writeBytes(written.toByteArray()) }
            shadowOf(context.packageManager).installPackage(DevicePackageParser.parse(context, apk))
            apk.delete()
        }
        statusReceiver.sendIntent(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
    }

    companion object {
        /** The status the next commit reports; a test may set another one. */
        var nextStatus = PackageInstaller.STATUS_SUCCESS
    }
}
