/*
 * Covers how sources are connected and browsed: Google sign-in through a browser loopback,
 * credentials from a file or pasted text, shared Drive links with an API key, WebDAV, device
 * pickers, and the Drive explorer's navigation, playback and imports. Before each test the Google
 * files under host are written, and every toast is collected into messages. The until helper
 * reports those messages when a wait times out. Each poll of until idles the main looper, so
 * posted work runs while the test waits. The tests after the divider pin the rules the jobs rest
 * on.
 */
package com.syrolin.audiobooks.ui

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType.GOOGLE_DRIVE_OAUTH
import com.syrolin.audiobooks.model.CloudProviderType.GOOGLE_DRIVE_SAF
import com.syrolin.audiobooks.model.CloudProviderType.LOCAL_FOLDER
import com.syrolin.audiobooks.model.CloudProviderType.WEBDAV
import com.syrolin.audiobooks.model.MediaCategory.AUDIOBOOK
import com.syrolin.audiobooks.model.MediaCategory.MUSIC
import com.syrolin.audiobooks.m4b
import com.syrolin.audiobooks.wav
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.FolderDocumentsProvider
import standin.GoogleStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SourcesJobsTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel
    /**
     * Holds every toast seen since setup, in order; message() reads it, and timeout errors include
     * it.
     */
    private val messages = mutableListOf<String>()

    @Before fun signInServer() {
        // The collector runs in the activity's lifecycleScope, so it ends with the activity.
        compose.activity.lifecycleScope.launch { vm.toastMessage.collect { messages += it } }
        // The values written here match what the tests type or expect: client cid with secret sec,
        // token tok, refresh token rt and API key key1.
        put("google/clients.txt", "cid sec")
        put("google/user.txt", "Reader\nreader@example.com")
        put("google/access_tokens.txt", "tok\n")
        put("google/refresh_tokens.txt", "rt cid\n")
        put("google/api_keys.txt", "key1")
    }

    private fun put(path: String, text: String) = host.file(path).writeText(text)
    private fun audio(path: String, seconds: Double = 1.0) = wav(host.file(path), seconds)
    private fun id(path: String) = GoogleStandIn.driveId(path)
    /**
     * Each poll idles the main looper before checking. A failed wait is rethrown as an
     * AssertionError that lists the collected messages and keeps the cause.
     */
    private fun until(ms: Long = 15_000, done: () -> Boolean) =
        try { compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); done() } } catch (e: Throwable) { throw AssertionError("messages: $messages", e) }
    /**
     * Matches by prefix, so any text after the given start may vary.
     */
    private fun message(start: String) = until { messages.any { it.startsWith(start) } }
    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label, substring = true).performTextInput(text)
    private fun tracks(bookId: String) = vm.db.getTracksForBook(bookId).map { it.title }
    /**
     * createdAt lets a test set which of several accounts was created first.
     */
    private fun oauth(id: String = "acc", email: String = "reader@example.com", at: Long = 1L) =
        vm.db.upsertAccount(CloudAccount(id, GOOGLE_DRIVE_OAUTH, "Reader", email, "tok", "rt", clientId = "cid", clientSecret = "sec", createdAt = at))

    /** The URL the app opened in the browser. */
    private fun browserUrl(): String {
        // Each poll takes the next started activity off the queue, so intents other than
        // ACTION_VIEW are dropped; the wait ends at the first VIEW intent, and its URL is
        // returned.
        var started: Intent? = null
        until { shadowOf(compose.activity.application).nextStartedActivity?.also { started = it }?.action == Intent.ACTION_VIEW }
        return started!!.dataString!!
    }

    private fun openExplorer() {
        oauth()
        click("reader@example.com")
        // The explorer is ready once it has selected acc and finished loading.
        until { vm.explorer.value.selectedAccountId == "acc" && !vm.explorer.value.isLoading }
    }

    private fun connectTab() { click("+ Add"); click("💾 Local / Link") }

    @Test
    fun j30_oauthLoopbackFromTheConnectDialogThenReauthoriseWithAHint() {
        audio("drive/Top.wav")
        click("+ Add"); click("🔑 Google")
        type("Google Drive Client ID", "cid")
        type("Google Drive Client Secret", "sec")
        click("Chọn tài khoản Google")
        // Clicking sign-in opens the browser with the authorisation URL; host.browse then
        // completes the flow, after which the new account's Drive root is listed.
        val url = browserUrl()
        shown("Waiting for Google sign-in…")
        host.browse(url)
        shown("Top.wav")
        val acc = vm.accounts.value.single { it.provider == GOOGLE_DRIVE_OAUTH }
        // The name and email come from the user file written in setup.
        assertEquals("Reader" to "reader@example.com", acc.displayName to acc.email)
        assertEquals(acc.id, vm.explorer.value.selectedAccountId)
        compose.onAllNodesWithText("Waiting for Google sign-in…").assertCountEquals(0)

        // With both tokens cleared, re-authorising passes no client id or secret, only the
        // account's email as a hint.
        vm.db.upsertAccount(acc.copy(accessToken = "", refreshToken = ""))
        vm.startGoogleLoopbackLogin("", "", acc.email) // the explorer's re-authorise button
        val again = browserUrl()
        // The URL reuses the account's saved client and carries the hint URL-encoded, with @
        // becoming %40.
        assertTrue(again, "client_id=cid" in again && "login_hint=reader%40example.com" in again)
        host.browse(again)
        until { vm.db.getAccount(acc.id)!!.refreshToken.isNotBlank() }
        // Signing in again refills the same account instead of adding a second one.
        assertEquals(1, vm.accounts.value.count { it.provider == GOOGLE_DRIVE_OAUTH })
    }

    @Test
    fun j31_credentialsFromAFileAndFromPastedText() {
        val conf = host.file("picked/rclone.conf")
        // This section is named work and holds a Drive client and a token; the account takes its
        // display name from the section name.
        conf.writeText("[work]\ntype = drive\nclient_id = cid\nclient_secret = sec\ntoken = {\"access_token\":\"old\",\"refresh_token\":\"rt\"}\n")
        click("+ Add"); click("Chọn file rclone.conf / JSON")
        host.answerPicker(compose.activity, Intent().setData(Uri.fromFile(conf)))
        message("Đã kết nối 1 tài khoản Google Drive")
        val acc = vm.db.getAccount(vm.explorer.value.selectedAccountId)!!
        assertEquals("work" to "reader@example.com", acc.displayName to acc.email)

        // Pasted text with a client but no token starts a browser sign-in with that client; text
        // that does not parse ends in an error message.
        click("+ Add"); type("Hoặc dán nội dung", "[gd]\ntype = drive\nclient_id = cid\n"); click("Nạp tài khoản")
        assertTrue(browserUrl().contains("client_id=cid"))
        click("+ Add"); type("Hoặc dán nội dung", "{ not json"); click("Nạp tài khoản")
        message("Lỗi kết nối")
    }

    @Test
    fun j32_sharedDriveLinkWithAnApiKey() {
        listOf("Shared Album/01.wav", "Shared Album/02.wav", "Series/Book 1/a.wav", "Series/Book 2/b.wav", "Single.wav")
            .forEach { audio("drive/$it") }
        put("google/shared.txt", "Shared Album\nSeries\nSingle.wav")
        // Music is the active category, so every link below imports into MUSIC.
        click("Music")
        fun link(url: String, done: String) {
            connectTab()
            type("Link thư mục Google Drive", url)
            type("Google API Key", "key1")
            click("Thêm")
            message(done)
        }
        // A folder of audio becomes one book, a folder of subfolders becomes one book per
        // subfolder, and a file link becomes one book named without its extension; an unknown
        // folder id fails.
        link("https://drive.google.com/drive/folders/${id("Shared Album")}?usp=sharing", "Đã thêm \"Shared Album\" vào MUSIC")
        link("https://drive.google.com/drive/folders/${id("Series")}", "Đã quét và thêm 2 mục vào MUSIC")
        link("https://drive.google.com/file/d/${id("Single.wav")}/view", "Đã thêm \"Single\" vào MUSIC")
        link("https://drive.google.com/drive/folders/missing", "Không đọc được link Google Drive")
        val books = vm.books.value
        assertEquals(setOf("Shared Album", "Book 1", "Book 2", "Single"), books.map { it.title }.toSet())
        assertTrue(books.all { it.category == MUSIC })
        // Track titles drop the .wav extension.
        assertEquals(listOf("01", "02"), tracks(books.single { it.title == "Shared Album" }.id))
        assertEquals(1, tracks(books.single { it.title == "Single" }.id).size)
    }

    @Test
    fun j33_webDavConnectsAfterCheckingTheServer() {
        audio("dav/Album/01.wav"); audio("dav/Intro.wav")
        val url = host.startWebDav(host.file("dav"), "u", "p")
        fun connect(pass: String) {
            connectTab()
            type("WebDAV URL", url); type("Tên hiển thị", "NAS"); type("Tên đăng nhập", "u"); type("Mật khẩu", pass)
            // The password field is marked with the Password semantics property.
            compose.onNodeWithText("Mật khẩu").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
            click("Thêm")
        }
        connect("wrong")
        // The server is checked before anything is saved: the wrong password leaves no WebDAV
        // account.
        message("Không kết nối được WebDAV")
        assertTrue(vm.accounts.value.none { it.provider == WEBDAV })
        connect("p")
        // With the right password, the explorer lists the share's root, both a file and a folder.
        shown("Intro.wav"); shown("Album")
        assertEquals("NAS", vm.db.getAccount(vm.explorer.value.selectedAccountId)!!.displayName)
    }

    @Test
    fun j34_deviceFilesAndAFolderTreeImportIntoTheActiveCategory() {
        click("Music")
        val (a, b) = listOf("Song A.wav", "Song B.wav").map { Uri.fromFile(audio("picked/$it")) }
        click("Drive app")
        // Two URIs in one ClipData, as a multiple pick returns them, become a single book in the
        // active category, with one track per URI.
        host.answerPicker(compose.activity, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        until { vm.books.value.any { it.provider == GOOGLE_DRIVE_SAF } }
        val picked = vm.books.value.single { it.provider == GOOGLE_DRIVE_SAF }
        assertEquals(MUSIC to listOf("Song A", "Song B"), picked.category to tracks(picked.id))

        listOf("Album A/1.wav", "Album A/2.wav", "Album B/x.wav", "notes.txt").forEach { audio("device/$it") }
        // register returns the tree URI the picker answers with; only the two subfolders become
        // books, and the top-level notes.txt does not.
        val tree = FolderDocumentsProvider.register(host.file("device"))
        connectTab(); click("Chọn thư mục trên thiết bị")
        host.answerPicker(compose.activity, Intent().setData(tree))
        message("Đã quét và thêm 2 mục vào MUSIC")
        val local = vm.books.value.filter { it.provider == LOCAL_FOLDER }.sortedBy { it.title }
        assertEquals(listOf("Album A", "Album B"), local.map { it.title })
        assertEquals(listOf("1", "2"), tracks(local[0].id))
        assertTrue(local.all { it.category == MUSIC })
    }

    @Test
    fun j35_removeAnAccount() {
        oauth()
        click("reader@example.com")
        until { vm.explorer.value.selectedAccountId == "acc" }
        // The third × on screen is the one that removes this account.
        compose.onAllNodesWithText("×")[2].performClick()
        message("Đã xóa tài khoản.")
        assertNull(vm.db.getAccount("acc"))
        // Removing the selected account also clears the explorer's selection.
        assertEquals("", vm.explorer.value.selectedAccountId)
        compose.onAllNodesWithText("reader@example.com").assertCountEquals(0)
    }

    @Test
    fun j36_explorerOpensSubfoldersBreadcrumbsRefreshModesSearchAndCloses() {
        listOf("Shelf/Book A/01.wav", "Shelf/Book B/01.wav", "Top.wav").forEach { audio("drive/$it") }
        put("google/starred.txt", "Top.wav")
        put("google/shared.txt", "Shelf/Book B")
        openExplorer()
        shown("Top.wav"); click("Shelf"); shown("Book A"); click("Book A"); shown("01.wav")
        // The breadcrumb goes back up to Shelf.
        compose.onNodeWithText("› Shelf").performClick()
        shown("Book B")
        // A file added after the listing shows up on refresh.
        audio("drive/Shelf/New.wav")
        compose.onNodeWithContentDescription("Làm mới").performClick()
        shown("New.wav")
        click("Starred"); shown("Top.wav")
        // Starred and Shared list just the entries named in starred.txt and shared.txt.
        assertEquals(listOf("Top.wav"), vm.explorer.value.items.map { it.name })
        click("Shared"); shown("Book B")
        assertEquals(listOf("Book B"), vm.explorer.value.items.map { it.name })
        compose.onAllNodesWithText("My Drive").onLast().performClick(); shown("Top.wav")
        // Search matches file names across folders, so both 01.wav files are found.
        type("Tìm trong Drive", "01")
        compose.onNodeWithContentDescription("Tìm trong Drive").performClick()
        until { vm.explorer.value.items.map { it.name } == listOf("01.wav", "01.wav") }
        compose.onNodeWithContentDescription("Đóng").performClick()
        // Closing the explorer returns to the library, whose search hint shows, and clears the
        // selection.
        shown("Search audiobooks")
        assertEquals("", vm.explorer.value.selectedAccountId)
    }

    @Test
    fun j37_saveTheFolderAsACollectionOrScanItsSubfolders() {
        // The m4b has three chapters at 0, 30 and 60 seconds, which become the saved book's three
        // tracks.
        host.file("drive/Novel/book.m4b").writeBytes(m4b(0L to "One", 30_000L to "Two", 60_000L to "Three"))
        listOf("Series/Book 1/a.wav", "Series/Book 2/b.wav").forEach { audio("drive/$it") }
        openExplorer()
        click("Series"); shown("Book 2")
        click("Quét thư mục con")
        message("Đã quét và thêm 2 mục vào AUDIOBOOK")
        // Books from a subfolder scan take the scanned folder's name as their author.
        assertEquals(setOf("Book 1", "Book 2"), vm.books.value.filter { it.author == "Series" }.map { it.title }.toSet())
        compose.onAllNodesWithText("My Drive").onLast().performClick()
        shown("Novel"); click("Novel"); shown("book.m4b")
        click("+ Lưu vào Audiobook")
        message("Đã thêm \"Novel\" vào AUDIOBOOK")
        // The saved folder's book id is built from the account id and the folder's Drive id.
        assertEquals(listOf("One", "Two", "Three"), tracks("gdbook_acc_${id("Novel")}"))
    }

    @Test
    fun j38_playOneCloudFileNow() {
        audio("drive/Top.wav", 3.0)
        openExplorer()
        shown("Top.wav")
        // the short track may end between two polls: the controller's listener sees it play
        var played = false
        // The listener needs the controller, so the test waits for it first.
        until { vm.mediaController != null }
        val c = vm.mediaController!!
        c.addListener(object : Player.Listener { override fun onIsPlayingChanged(isPlaying: Boolean) { played = played || isPlaying } })
        click("Top.wav")
        until(30_000) { played && c.currentPosition > 0 }
        // Playing one file imports it as a book whose id joins the account and file ids, with a
        // single track titled without the extension.
        assertEquals("gdbook_acc_${id("Top.wav")}", vm.playerState.value.sourceId)
        assertEquals(listOf("Top"), tracks(vm.playerState.value.sourceId))
    }

    @Test
    fun j39_addACloudFileOrFolderToAPlaylist() {
        listOf("Top.wav", "Shelf/a.wav", "Shelf/b.wav").forEach { audio("drive/$it") }
        val road = vm.createPlaylist("Road", AUDIOBOOK)
        openExplorer(); shown("Top.wav")
        // as the playlist dialog's "+ Road" does: a dialog with a text field never settles under Robolectric
        // with a size qualifier (robolectric issue 8460)
        val (shelf, top) = vm.explorer.value.items
        // The explorer lists Shelf before Top.wav, as the destructuring above assumes; the file is
        // added first.
        vm.addCloudItemToPlaylist(top, road.id)
        until { vm.db.getPlaylistItems(road.id).size == 1 }
        vm.addCloudItemToPlaylist(shelf, road.id)
        // Adding a folder appends each audio file in it, so Road goes from 1 to 3 items.
        until { vm.db.getPlaylistItems(road.id).size == 3 }
        assertEquals(listOf("Top", "a", "b"), vm.db.getPlaylistItems(road.id).map { it.title })
    }

    // ─── Rules the jobs rest on ─────────────────────────────────────────────

    @Test
    fun sharedLinkUsesTheSelectedOAuthAccountThenTheFirstUsableOneElseTheApiKey() {
        audio("drive/Single.wav"); put("google/shared.txt", "Single.wav")
        val file = id("Single.wav")
        fun connect(key: String, bookId: String) {
            vm.connectSharedDriveLink("https://drive.google.com/file/d/$file/view", key, "", AUDIOBOOK)
            until { vm.db.getBook(bookId) != null }
        }
        // This account has no tokens, so it cannot serve the link.
        vm.db.upsertAccount(CloudAccount("dead", GOOGLE_DRIVE_OAUTH, "Dead", "dead@example.com"))
        // With a bare file id, no key and no usable OAuth account, the link is refused with a
        // message.
        vm.connectSharedDriveLink(file, "", "", AUDIOBOOK)
        message("Chưa có tài khoản GDrive OAuth")
        // The API key alone imports the file under a gdshared book id.
        connect("key1", "gdbook_gdshared_${file}_$file")
        oauth("first", "first@example.com", 2L); oauth("second", "second@example.com", 3L)
        // With no key, the earlier-created of the two usable accounts serves the link; once second
        // is selected, it is used instead.
        connect("", "gdbook_first_$file")
        vm.selectAccountAndBrowse("second")
        connect("", "gdbook_second_$file")
    }

    @Test
    fun reauthoriseUsesTheHintedAccountsClientWhenNoneIsSavedElseAsksForOne() {
        // No account matches the hint and no client is given, so the app asks for a client id.
        vm.startGoogleLoopbackLogin("", "", "nobody@example.com")
        message("Cần nhập Google OAuth Client ID")
        vm.db.upsertAccount(CloudAccount("acc", GOOGLE_DRIVE_OAUTH, "Reader", "reader@example.com", clientId = "cid", clientSecret = "sec"))
        vm.startGoogleLoopbackLogin("", "", "reader@example.com")
        val url = browserUrl()
        assertTrue(url, "client_id=cid" in url)
        host.browse(url)
        until { vm.db.getAccount("acc")!!.accessToken.isNotBlank() }
        // The hinted account's client is used without being copied into the saved setting.
        assertEquals("", vm.settings.value.savedOAuthClientId)
    }

    @Test
    fun explorerShowsAnErrorInItsStatusAndClearsItOnTheNextGoodListing() {
        audio("drive/Top.wav")
        openExplorer(); shown("Top.wav")
        // Empty token files make the next listing fail.
        put("google/access_tokens.txt", ""); put("google/refresh_tokens.txt", "")
        compose.onNodeWithContentDescription("Làm mới").performClick()
        until { vm.explorer.value.statusMessage != null }
        val failed = vm.explorer.value
        // A failed listing leaves no items, stops loading and shows its status text on screen.
        assertTrue(failed.items.isEmpty() && !failed.isLoading)
        shown(failed.statusMessage!!)
        compose.onAllNodesWithText("Top.wav").assertCountEquals(0)
        put("google/access_tokens.txt", "tok\n")
        compose.onNodeWithContentDescription("Làm mới").performClick()
        shown("Top.wav")
        // The next good listing clears the status.
        assertNull(vm.explorer.value.statusMessage)
    }

    @Test
    fun webDavSingleFileKeepsOneBookPerCategory() {
        audio("dav/Intro.wav")
        val url = host.startWebDav(host.file("dav"), "u", "p")
        // The base URL is saved with a trailing slash.
        vm.db.upsertAccount(CloudAccount("nas", WEBDAV, "NAS", baseUrl = "$url/", username = "u", password = "p"))
        vm.selectAccountAndBrowse("nas")
        until { vm.explorer.value.items.isNotEmpty() }
        val item = vm.explorer.value.items.single()
        // Imports and plays the file in a category, then waits for a source id different from the
        // previous one, so each call sees its own import.
        fun play(category: com.syrolin.audiobooks.model.MediaCategory, previous: String): String {
            vm.importAndPlaySingleCloudFile(item, category)
            until { vm.playerState.value.sourceId.let { it.isNotBlank() && it != previous } }
            return vm.playerState.value.sourceId
        }
        val book = play(AUDIOBOOK, "")
        val music = play(MUSIC, book)
        // Playing the same file again in a category reuses that category's book, so exactly two
        // WebDAV books exist, one per category.
        assertEquals(book, play(AUDIOBOOK, music))
        assertEquals(setOf(AUDIOBOOK, MUSIC), vm.books.value.filter { it.provider == WEBDAV }.map { it.category }.toSet())
        assertEquals(2, vm.books.value.count { it.provider == WEBDAV })
    }
}
