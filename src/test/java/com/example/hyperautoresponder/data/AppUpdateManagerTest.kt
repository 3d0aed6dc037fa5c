/*
 * Checks AppUpdateManager against a StandInServer whose store advertises a chosen version code and
 * name, compared with the installed versionCode 10. check starts a server, runs one update check,
 * and stops the server even if the check throws. The download test waits on a latch for the
 * completion callback, then checks the saved APK, the final progress value and the installer
 * intent.
 */
package com.example.hyperautoresponder.data

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.forgetFileProviderRoots
import com.example.hyperautoresponder.startStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The update check against the store (installed: versionCode 10, "1.9") and the APK download. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun check(server: StandInServer) = try { startStandIn(app, server); AppUpdateManager.checkForUpdate(app) } finally { server.stop() }

    @Test fun checkReportsNewerSameAndServerError() {
        // Store code 11 is above the installed 10, so the result is UpdateAvailable and a check
        // time is recorded. An equal code of 10 gives UpToDate with the installed name and code.
        val newer = check(StandInServer(storeVersionCode = 11, storeVersionName = "2.0")) as AppUpdateManager.UpdateCheckResult.UpdateAvailable
        assertEquals(11 to "2.0", newer.info.versionCode to newer.info.versionName)
        assertTrue(SettingsRepository.getLastUpdateCheckMs(app) > 0)
        assertEquals(AppUpdateManager.UpdateCheckResult.UpToDate("1.9", 10), check(StandInServer(storeVersionCode = 10, storeVersionName = "1.9")))
        val server = startStandIn(app)
        // A manifest path the server does not serve yields Error carrying the status text, "HTTP
        // 404".
        AppUpdateManager.manifestUrl = "${server.baseUrl}/store/missing.json"
        assertEquals(AppUpdateManager.UpdateCheckResult.Error("HTTP 404"), AppUpdateManager.checkForUpdate(app))
        server.stop()
    }

    @Test fun downloadSavesApkAndOpensInstaller() {
        forgetFileProviderRoots()
        val server = startStandIn(app)
        val info = (AppUpdateManager.checkForUpdate(app) as AppUpdateManager.UpdateCheckResult.UpdateAvailable).info
        val done = CountDownLatch(1)
        var result: Pair<Boolean, String?>? = null
        val progress = mutableListOf<Int>()
        // The completion callback may run on another thread, so the latch blocks for up to 10 s
        // before result and progress are read.
        AppUpdateManager.downloadAndInstall(app, info, { progress += it }) { ok, err -> result = ok to err; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        server.stop()
        assertEquals(true to null, result)
        assertEquals(100, progress.last())
        // The APK is saved under filesDir/updates with the version code in its name, here
        // update-11.apk.
        assertTrue(File(app.filesDir, "updates/update-11.apk").length() > 0)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
