/*
 * Runs the main activity under Robolectric and checks the backup modal's jobs from end to end.
 * These cover local export and restore with and without a password, pushing to and pulling from
 * the backup server, pulling from Drive, and opening, unlocking and importing a HaRiLOGIN vault.
 * They also cover copying secrets with automatic clipboard clearing, and version checks. Host
 * wraps the compose rule (order 0 against 1), so its setup runs before the activity launches and
 * its teardown runs after the activity closes. Tests place files with put, drive the UI through
 * the small helpers, and then read the view model's state flows, the written files or the host's
 * recorded server requests.
 */
package com.syrolin.audiobooks.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.cloud.HaRiVaultClient
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BackupVaultJobsTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read through a getter so every use sees the view model of the current activity.
     */
    private val vm get() = compose.activity.viewModel
    private val clipboard get() = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Returns the written File, so callers can pass it on to pick or change its timestamp.
     */
    private fun put(path: String, bytes: ByteArray) = host.file(path).apply { writeBytes(bytes) }
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Clears the field first so the typed text replaces whatever an earlier step left there. The
     * unlock tests type into the same field twice and rely on this.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().apply { performTextClearance(); performTextInput(text) }
    /**
     * Matches by substring and waits up to 20 s, so a status message only has to contain the given
     * text and may appear after background work finishes.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Gives the host the file's URI as the picker result and returns an Intent whose EXTRA_TITLE
     * the export test checks.
     */
    private fun pick(file: File): Intent = host.answerPicker(compose.activity, Intent().setData(Uri.fromFile(file)))
    /**
     * Advances the main looper clock, which runs any delayed work scheduled within that span, such
     * as the clipboard clearing.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** "+ Add" → "Đăng nhập HaRi Login" opens the backup modal on its backup tab; [vault] switches to HaRiLOGIN. */
    private fun openModal(vault: Boolean = false) {
        compose.onNodeWithText("+ Add").performClick()
        compose.onNodeWithText("Đăng nhập HaRi Login (Google Drive)").performClick()
        if (vault) compose.onNodeWithText("HaRiLOGIN").performClick()
    }

    /**
     * Seeds one book with one track, a MUSIC playlist and one bookmark. The export and push tests
     * then find these three kinds of item in their output.
     */
    private fun library() {
        vm.db.saveBookWithTracks(Audiobook("b1", "Dune", "Herbert", "acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "root"),
            listOf(BookTrack("b1-0", "b1", 0, "Dune 1", "gdrive://acc/f1")))
        vm.db.createPlaylist("Road", MediaCategory.MUSIC)
        vm.db.addBookmark(Bookmark("m1", "b1", "Dune", 0, "Dune 1", 5_000L, "here"))
    }

    /**
     * A plain backup with one WebDAV account, one book with one track, one playlist, one bookmark
     * and rewindSeconds 45. The title parameter lets the Drive test tell two copies apart.
     */
    private fun backupJson(title: String = "Dune") = JSONObject()
        .put("accounts", JSONArray().put(JSONObject().put("id", "wd").put("provider", "WEBDAV").put("displayName", "NAS").put("baseUrl", "http://nas.example")))
        .put("books", JSONArray().put(JSONObject().put("id", "b1").put("title", title)
            .put("tracks", JSONArray().put(JSONObject().put("title", "$title 1").put("remoteUriOrFileId", "gdrive://acc/f1")))))
        .put("playlists", JSONArray().put(JSONObject().put("id", "p1").put("name", "Road").put("items", JSONArray())))
        .put("bookmarks", JSONArray().put(JSONObject().put("id", "m1").put("bookId", "b1").put("note", "here")))
        .put("settings", JSONObject().put("rewindSeconds", 45))

    private fun vaultJson(): ByteArray {
        val entries = JSONArray()
            .put(JSONObject().put("email", "A@x.com").put("title", "Alpha").put("totp_secret", "GEZDGNBV").put("password", "pa55"))
            .put(JSONObject().put("email", "B@x.com").put("password", "pb"))
        return HaRiVaultCrypto.encryptEnvelope(JSONObject().put("entries", entries), "master", "pet")
            .put("drive_tokens", JSONObject().put("a@x.com", JSONObject().put("client_id", "cid").put("refresh_token", "rt")))
            .toString().toByteArray()
    }

    /** Google sign-in and Drive stand-in data, and a connected Drive account. */
    private fun connectedDrive() {
        put("google/clients.txt", "cid".toByteArray())
        put("google/user.txt", "Reader\nreader@example.com".toByteArray())
        put("google/access_tokens.txt", "tok\n".toByteArray())
        put("google/refresh_tokens.txt", "rt cid\n".toByteArray())
        // The account row uses the same email, tokens and client id as the files written above,
        // and the vault test expects the Drive source label to name this email.
        vm.db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "Reader", "reader@example.com", "tok", "rt", clientId = "cid"))
    }

    /**
     * Files under hub/ hold the dashboard password that the tests type when connecting, and a copy
     * of the vault.
     */
    private fun hub() {
        put("hub/password.txt", "dash".toByteArray())
        put("hub/vault.json", vaultJson())
    }

    /**
     * Parses and unlocks the same vault directly, without the modal, for tests that only need the
     * unlocked accounts.
     */
    private fun vaultAccounts() = vm.vaultClient.unlockAndExtractAccounts(vm.vaultClient.parseVaultBundleFromBytes(vaultJson()), "master")
    /**
     * Null once the clip has been cleared, which the clipboard tests assert.
     */
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun j50ExportsEncryptedWithPasswordAndPlainWithout() {
        library()
        openModal()
        // With the password field empty, export offers the .json name and writes readable JSON.
        tap("Xuất")
        val plain = host.file("out/plain.json")
        assertEquals("hariplay_backup.json", pick(plain).getStringExtra(Intent.EXTRA_TITLE))
        // The file is written after the picker returns, so the test waits for it to be non-empty
        // before parsing.
        host.waitUntil { plain.length() > 0 }
        val json = JSONObject(plain.readText())
        assertEquals("Dune", json.getJSONArray("books").getJSONObject(0).getString("title"))
        assertEquals(listOf("Road", "here"), listOf(json.getJSONArray("playlists").getJSONObject(0).getString("name"), json.getJSONArray("bookmarks").getJSONObject(0).getString("note")))

        // Once a password is set, the same button offers the .enc name and writes a harivault-v1
        // envelope that decrypts with that password.
        type("Mật khẩu khóa", "pw")
        tap("Xuất")
        val enc = host.file("out/enc.json")
        assertEquals("hariplay_backup.enc", pick(enc).getStringExtra(Intent.EXTRA_TITLE))
        host.waitUntil { enc.length() > 0 }
        val envelope = JSONObject(enc.readText())
        assertEquals("harivault-v1", envelope.getString("version"))
        assertEquals("Dune", HaRiVaultCrypto.decryptEnvelope(envelope, "pw").getJSONArray("books").getJSONObject(0).getString("title"))
    }

    @Test
    fun j51RestoresBooksPlaylistsBookmarksAccountsAndSettings() {
        openModal()
        tap("Khôi phục")
        pick(put("in/hariplay_backup.json", backupJson().toString().toByteArray()))
        // The message counts 1 account, 1 item and 1 playlist, matching what backupJson holds.
        shows("Đã khôi phục từ hariplay_backup.json: 1 tài khoản, 1 mục Sách/Nhạc/YouTube, 1 Playlist")
        assertEquals(listOf("Dune"), vm.books.value.map { it.title })
        assertEquals(listOf("Road"), vm.playlists.value.map { it.name })
        assertEquals(listOf("here"), vm.bookmarks.value.map { it.note })
        assertTrue(vm.accounts.value.any { it.displayName == "NAS" && it.provider == CloudProviderType.WEBDAV })
        assertEquals(45, vm.settings.value.rewindSeconds)
    }

    @Test
    fun j52PushesEncryptedToTheBackupHostAndPullsItBack() {
        // With a backup key present, push stores a payload and a meta object under backup/default,
        // and meta marks the payload as encrypted.
        put("keys/backup.txt", "YOUR_BACKUP_KEY".toByteArray())
        library()
        openModal()
        type("Mật khẩu khóa", "pw")
        tap("Push")
        shows("Đã đẩy Backup lên Cloudflare (1 mục, 1 Playlist")
        val stored = JSONObject(host.file("backup/default").readText())
        assertEquals("harivault-v1", JSONObject(stored.getString("payload")).getString("version"))
        assertTrue(stored.getJSONObject("meta").getBoolean("encrypted"))
        // Deleting the playlist before the pull shows that Road comes back from the server copy.
        vm.db.deletePlaylist(vm.playlists.value.single().id)
        tap("Pull")
        shows("Đã khôi phục từ Cloudflare")
        assertEquals(listOf("Road"), vm.playlists.value.map { it.name })
    }

    @Test
    fun j53PullsTheNewestBackupFromTheConnectedDrive() {
        connectedDrive()
        // The nested copy is dated 1 000 000 ms after the epoch, so the file written next is the
        // newest one, and its title New is the one restored.
        put("drive/old/hariplay_backup.json", backupJson("Old").toString().toByteArray()).setLastModified(1_000_000L)
        put("drive/hariplay_backup_2.json", backupJson("New").toString().toByteArray())
        openModal()
        tap("Drive")
        shows("Đã khôi phục từ Google Drive: hariplay_backup_2.json")
        assertEquals(listOf("New"), vm.books.value.map { it.title })
    }

    @Test
    fun j54OpensTheVaultFromAFileTheDriveAndTheServer() {
        connectedDrive()
        hub()
        put("drive/backups/harivault.json", vaultJson())
        // The vault is loaded from three sources in turn: a picked file, the connected Drive and
        // then the server. Each later wait needs both the new source label and two unlocked
        // accounts.
        openModal(vault = true)
        tap("Chọn file")
        pick(put("in/harivault.json", vaultJson()))
        shows("Gợi ý mật khẩu két: pet")
        shows("Đã tải két HaRiLOGIN (2 mục) từ harivault.json")
        // A wrong master password must show the error message before the right password is typed
        // into the same field.
        type("Mật khẩu Master Switch", "nope")
        tap("Mở khóa")
        shows("Sai Mật khẩu Két Sắt")
        type("Mật khẩu Master Switch", "master")
        tap("Mở khóa")
        shows("Đã chọn 2/2")
        tap("Drive")
        host.waitUntil { vm.vaultState.value.run { loadedSourceLabel == "Google Drive (reader@example.com)" && unlockedAccounts.size == 2 } }
        type("Mật khẩu Admin Dashboard", "dash")
        tap("Kết nối")
        host.waitUntil { vm.vaultState.value.run { loadedSourceLabel == HaRiVaultClient.SERVER_PRESETS[0] && unlockedAccounts.size == 2 } }
        assertTrue(host.server.requests().any { it.path == "/api/vault/pull" && JSONObject(it.text).getString("password") == "dash" })
    }

    @Test
    fun j55ImportsChosenAccountsAsDriveAccountsAndExplorerHelpers() {
        connectedDrive()
        hub()
        openModal(vault = true)
        type("Mật khẩu Master Switch", "master")
        type("Mật khẩu Admin Dashboard", "dash")
        tap("Kết nối")
        shows("Đã chọn 2/2")
        // Import creates Drive accounts only for entries that have drive tokens, but creates
        // quick-auth helpers for every entry, keyed by lower-case email.
        compose.onNodeWithText("Kéo 2 TK sang HaRiPLAY").performClick()
        host.waitUntil { vm.accounts.value.any { it.email == "A@x.com" } }
        val drive = vm.accounts.value.single { it.email == "A@x.com" }
        assertEquals(listOf(CloudProviderType.GOOGLE_DRIVE_OAUTH, "rt", "cid"), listOf(drive.provider, drive.refreshToken, drive.clientId))
        assertTrue(vm.accounts.value.none { it.email == "B@x.com" })
        assertEquals(setOf("a@x.com", "b@x.com"), vm.vaultQuickAuthHelpers.value.keys)
        compose.onNodeWithText("A@x.com").performClick()
        // computeTotp is called inside the wait, so the code is computed again on each poll and
        // still matches if the time step rolls over during the wait.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(HaRiVaultCrypto.computeTotp("GEZDGNBV")!!.code).fetchSemanticsNodes().isNotEmpty() }
        shows("Sao chép mật khẩu")
    }

    @Test
    fun j56CopiesTheCodeAndPasswordAndClearsTheClipboardAfter20s() {
        connectedDrive()
        // The empty callback ignores the result; the wait below covers completion.
        vm.importSelectedVaultAccounts(vaultAccounts()) {}
        host.waitUntil { vm.accounts.value.any { it.email == "A@x.com" } }
        compose.onNodeWithText("A@x.com").performClick()
        val code = HaRiVaultCrypto.computeTotp("GEZDGNBV")!!.code
        compose.onNodeWithText(code).performClick()
        assertEquals(code, clipText())
        compose.onNodeWithText("Sao chép mật khẩu").performClick()
        assertEquals("pa55", clipText())
        // The clip is cleared 20 s after the copy: at 19 s the password is still there, and by 21
        // s it is gone.
        idle(19)
        assertEquals("pa55", clipText())
        idle(2)
        assertEquals(null, clipText())
    }

    @Test
    fun j57ChecksAndUpdatesTheVersionOnTheHariHosts() {
        put("pages/version.json", """{"versionCode":321,"versionName":"3.2.1"}""".toByteArray())
        openModal()
        tap("Kiểm tra")
        shows("Đang ở bản mới nhất v3.2.1 (Cloudflare CDN: v3.2.1)")
        put("pages/version.json", """{"versionCode":330,"versionName":"3.3.0","apkUrl":"https://downloads.example/app.apk"}""".toByteArray())
        put("downloads/app.apk", ByteArray(2048))
        tap("Cập nhật")
        shows("Đã có bản mới HaRiPLAY v3.3.0")
        // The download request carries a query string after the APK path, so the check matches on
        // the path prefix.
        host.waitUntil { host.server.requests().any { it.host == "downloads.example" && it.path.startsWith("/app.apk?") } }
    }

    @Test
    fun encryptedBackupRestoresWithPasswordAndWaitsForOneWithout() {
        // The backup is encrypted with pw. The second restore of the same file, at the end of the
        // test, finishes with no new unlock step.
        val file = put("in/b.enc", HaRiVaultCrypto.encryptEnvelope(backupJson(), "pw", "h").toString().toByteArray())
        openModal()
        tap("Khôi phục")
        pick(file)
        shows("Bản Backup này có đặt mật khẩu bảo vệ")
        // Nothing is restored while the password is missing.
        assertTrue(vm.books.value.isEmpty())
        type("Mật khẩu khóa", "bad")
        tap("Mở khóa")
        shows("Sai Mật khẩu")
        type("Mật khẩu khóa", "pw")
        tap("Mở khóa")
        shows("Đã khôi phục từ b.enc")
        assertEquals(listOf("Dune"), vm.books.value.map { it.title })
        assertTrue(compose.onAllNodesWithText("Mở khóa").fetchSemanticsNodes().isEmpty())

        vm.db.deleteBook("b1")
        tap("Khôi phục")
        pick(file)
        host.waitUntil { vm.books.value.isNotEmpty() }
    }

    @Test
    fun vaultFileRestoredThroughTheBackupPathUnlocksItsAccounts() {
        openModal()
        // The password typed in the backup field is also tried as the vault master password, so a
        // vault file chosen through restore unlocks at once.
        type("Mật khẩu khóa", "master")
        tap("Khôi phục")
        pick(put("in/harivault.json", vaultJson()))
        shows("Đã mở khóa 2 tài khoản từ harivault.json")
        compose.onNodeWithText("HaRiLOGIN").performClick()
        shows("Đã chọn 2/2")
    }

    @Test
    fun helpersAreKeyedByLowerCaseEmailForAnyAccountSpelling() {
        connectedDrive()
        vm.db.upsertAccount(CloudAccount("b", CloudProviderType.GOOGLE_DRIVE_OAUTH, "B", "b@X.COM", "tok"))
        vm.importSelectedVaultAccounts(vaultAccounts()) {}
        host.waitUntil { vm.vaultQuickAuthHelpers.value.keys == setOf("a@x.com", "b@x.com") }
        compose.onNodeWithText("b@X.COM").performClick()
        shows("Sao chép mật khẩu")
    }

    @Test
    fun clipboardIsLeftWhenANewerCopyOrLeavingTheAppCameFirst() {
        // Each copy replaces the pending clear. The first copy would clear at 20 s, but the second
        // copy at 10 s moves the clear to 30 s. So at 25 s two is still there, and by 31 s it is
        // gone.
        vm.copySecretWithAutoClear("a", "one")
        idle(10)
        vm.copySecretWithAutoClear("b", "two")
        idle(15)
        assertEquals("two", clipText())
        idle(6)
        assertEquals(null, clipText())
        vm.copySecretWithAutoClear("c", "three")
        // After the view model store is cleared, the pending clear does not run and three remains
        // on the clipboard.
        compose.activity.viewModelStore.clear()
        idle(30)
        assertEquals("three", clipText())
    }
}
