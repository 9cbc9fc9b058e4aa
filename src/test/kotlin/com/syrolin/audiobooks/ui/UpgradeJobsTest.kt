/*
 * Drives the app's upgrade screen in MainActivity under Robolectric. Each test writes a
 * version.json, and sometimes an APK, through the Host rule. It then presses Update and waits
 * until the view model's upgradeState holds the remote version code. After that it clicks through
 * the screen and checks the state, the requests the server logged and the intents the activity
 * started. Host is applied before the compose rule (order 0 vs 1), so it is in place before
 * MainActivity launches.
 */
package com.syrolin.audiobooks.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class UpgradeJobsTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * These are getters, not vals, because the activity exists only once the compose rule has
     * launched it; each read also sees the latest upgradeState value.
     */
    private val vm get() = compose.activity.viewModel
    private val state get() = vm.upgradeState.value
    private val apkUrl = "https://downloads.example/HaRiPLAY-322.apk"

    /**
     * The versionName is derived from the code: 322 gives "3.2.2" and 321 gives "3.2.1", which are
     * the texts the screen checks expect.
     */
    private fun version(code: Int) = host.file("pages/version.json").writeText(
        """{"versionCode":$code,"versionName":"3.2.${code - 320}","apkUrl":"$apkUrl","changelog":"Faster sync"}"""
    )

    /** A ZIP (an APK's container) of more than 1 MB of random bytes. */
    private fun apk(): File = host.file("downloads/HaRiPLAY-322.apk").apply {
        // Random(1) is seeded, so the bytes are the same on every run. The all-zero file of the
        // same 1,100,000 bytes is refused only for its format, so the ZIP wrapper is what makes
        // this download acceptable.
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(Random(1).nextBytes(1_100_000)) }
    }

    /**
     * The true argument matches by substring, so a longer label containing the text also counts;
     * the wait lasts up to 10 s for at least one node.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * It scrolls first because, at 320x891 dp, the target may lie outside the visible part of the
     * screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** The newest view intent the app started (skipping the permission request at launch); clears the rest. */
    private fun started(): Intent? {
        compose.waitForIdle()
        // Drains every started intent and keeps the first ACTION_VIEW one. Because of the drain, a
        // later call sees only intents started after this one.
        return generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.toList().firstOrNull { it.action == Intent.ACTION_VIEW }
    }

    private fun openCenter(code: Int) {
        version(code)
        compose.onNodeWithText("Update").performClick()
        // Waits on the view model, not the UI, so assertions begin only after the fetched version
        // has been stored.
        compose.waitUntil(10_000) { state.remoteVersionCode == code }
    }

    private fun assertInstallerFor(intent: Intent?) {
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a FileProvider content URI with a fixed file name under
        // external_updates, not the downloaded file's path or its versioned name.
        assertEquals("content://com.syrolin.audiobooks.fileprovider/external_updates/HaRiPLAY-latest.apk", intent.data.toString())
    }

    @Test
    fun refreshShowsTheRemoteVersionAndChangelog() {
        openCenter(322)
        shows("Đã có bản mới HaRiPLAY v3.2.2")
        // Exactly one node with this prefix, so the banner is not shown twice.
        assertEquals(1, compose.onAllNodesWithText("Đã có bản mới", true).fetchSemanticsNodes().size)
        shows("Bản đang cài: v3.2.1 · Cloudflare CDN: v3.2.2")
        shows("Faster sync")
        // With a newer version available, the button label gains a warning sign; in the up-to-date
        // test the plain "Update" stays.
        shows("Update ⚠")
        // The fetch must hit the app's host with a path starting /version.json?t=, so the request
        // carries a t query parameter.
        assertTrue(host.server.requests().any { it.host == "app.audiobooks.example" && it.path.startsWith("/version.json?t=") })
    }

    @Test
    fun pullAndInstallThenInstallTheReadyApk() {
        val apk = apk()
        openCenter(322)
        click("Kéo bản v3.2.2 về & Cài đặt ngay")
        // Waits for both a ready path and a cleared download flag, so the progress and size read
        // next are final.
        compose.waitUntil(10_000) { state.readyApkPath.isNotEmpty() && !state.isDownloading }
        // Float 1f means fully downloaded, and totalBytes must equal the file's byte length; both
        // are compared as one list.
        assertEquals(listOf(1f, apk.length()), listOf(state.downloadProgress, state.totalBytes))
        assertTrue(host.server.requests().any { it.path.startsWith("/HaRiPLAY-322.apk?t=") })
        assertTrue(File(state.readyApkPath).readBytes().contentEquals(apk.readBytes()))
        // Finishing the pull starts the installer by itself. The later click then starts it again
        // for the file already downloaded.
        assertInstallerFor(started())
        click("Cài đặt bản đã kéo xuống")
        assertInstallerFor(started())
    }

    @Test
    fun openInBrowserStartsABrowserForTheApkUrl() {
        openCenter(322)
        click("Tải trực tiếp APK")
        // This button opens the exact apkUrl from version.json, not the FileProvider URI.
        assertEquals(apkUrl, started()!!.dataString)
    }

    @Test
    fun newerOnlyAboveTheCurrentVersion_andAFailedCheckShowsAnError() {
        // Remote code 321 equals the installed version shown as v3.2.1, so hasNewerVersion must
        // stay false.
        openCenter(321)
        shows("Đang ở bản mới nhất v3.2.1")
        assertTrue(!state.hasNewerVersion)
        compose.onNodeWithText("Update").assertExists()
        // Fail files are written for both pages and edge before the re-check; only then is the
        // server-check error text expected.
        host.file("pages/fail").writeText("")
        host.file("edge/fail").writeText("")
        click("Kiểm tra lại")
        shows("Không kiểm tra được máy chủ Cloudflare")
    }

    @Test
    fun shortOrNonZipDownloadsAreRefused() {
        openCenter(322)
        // 500,000 zero bytes are refused as incomplete before any format check.
        host.file("downloads/HaRiPLAY-322.apk").writeBytes(ByteArray(500_000))
        vm.pullAndInstallUpgradeApk()
        shows("File APK tải về chưa đầy đủ")
        // Same size as apk() but all zeros, so it passes the length check and is refused as not a
        // valid APK.
        host.file("downloads/HaRiPLAY-322.apk").writeBytes(ByteArray(1_100_000))
        vm.pullAndInstallUpgradeApk()
        shows("Tệp tải về không phải định dạng APK hợp lệ")
        // Neither refusal sets a ready path, and started() returning null shows that no view
        // intent was started.
        assertEquals("", state.readyApkPath)
        assertNull(started())
    }
}
