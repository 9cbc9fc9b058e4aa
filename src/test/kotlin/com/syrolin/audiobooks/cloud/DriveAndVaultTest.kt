package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.freshDatabase
import com.syrolin.audiobooks.m4b
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.CredentialConfigParser
import com.syrolin.audiobooks.model.MediaCategory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.GoogleStandIn
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DriveAndVaultTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test, so every test gets its own fresh database and acc
     * row.
     */
    private val db = freshDatabase()
    private val drive = GoogleDriveClient(db)
    private val acc = db.upsertAccount(CloudAccount("acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "R",
        accessToken = "tok", refreshToken = "rt", clientId = "cid", clientSecret = "sec"))
    private lateinit var server: StandInServer

    /**
     * Writes bytes under the temporary root and creates any parent folders; the default is four
     * zero bytes.
     */
    private fun put(path: String, bytes: ByteArray = ByteArray(4)) =
        File(tmp.root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun start() {
        // These values match acc: client cid with secret sec, access token tok, and refresh token
        // rt issued to client cid.
        put("google/clients.txt", "cid sec".toByteArray())
        put("google/user.txt", "Reader\nreader@example.com".toByteArray())
        put("google/access_tokens.txt", "tok\n".toByteArray())
        put("google/refresh_tokens.txt", "rt cid\n".toByteArray())
        // The edge fixture holds the client's own HARIPLAY_APP_KEY.
        put("keys/edge.txt", GoogleDriveClient.HARIPLAY_APP_KEY.toByteArray())
        server = StandInServer(tmp.root)
        // This is set only after the server exists, because the origins come from it. stop clears
        // it so later tests are unaffected.
        System.setProperty("hariplay.origins", server.origins())
    }

    @After fun stop() {
        System.clearProperty("hariplay.origins")
        // A test that fails before start leaves server uninitialized, hence the check.
        if (::server.isInitialized) server.close()
    }

    @Test
    fun listingByModeSearchAndThroughTheEdge() = runBlocking<Unit> {
        listOf("Books/Star.mp3", "Shared Book/a.mp3", "Track 10.mp3", "Track 9.mp3", "cover.jpg", "notes.txt").forEach { put("drive/$it") }
        put("google/starred.txt", "Books/Star.mp3".toByteArray())
        put("google/shared.txt", "Shared Book".toByteArray())
        start()
        // The expected root order puts folders first. Files follow, sorted by name without regard
        // to case, so cover.jpg comes before Track even though 'c' sorts after 'T' by code.
        // Numbers sort by value, so 9 comes before 10. notes.txt does not appear.
        val root = listOf("Books", "Shared Book", "cover.jpg", "Track 9.mp3", "Track 10.mp3")
        assertEquals(root, drive.listFolder(acc).map { it.name })
        // The shared mode lists only what shared.txt names; the starred mode returns Star.mp3 from
        // inside Books.
        assertEquals(listOf("Shared Book"), drive.listFolder(acc, mode = "shared").map { it.name })
        assertEquals(listOf("Star.mp3"), drive.listFolder(acc, mode = "starred").map { it.name })
        // The lowercase query matches both Track names and keeps the same numeric order.
        assertEquals(listOf("Track 9.mp3", "Track 10.mp3"), drive.listFolder(acc, searchQuery = "track").map { it.name })
        // The !! needs an account with id gd_reader_one in the fresh database; its listing must
        // equal acc's.
        assertEquals(root, drive.listFolder(db.getAccount("gd_reader_one")!!).map { it.name })
    }

    @Test
    fun folderWithOneM4bImportsAsChaptersReadByRange() = runBlocking<Unit> {
        put("drive/Novel/book.m4b", m4b(0L to "One", 30_000L to "Two", 60_000L to "Three"))
        put("drive/Novel/cover.jpg")
        start()
        val folder = drive.getFileMetadata(acc, GoogleStandIn.driveId("Novel"))!!
        assertTrue(folder.isFolder)
        val book = drive.importFolderAsCollection(acc, folder.id, folder.name, MediaCategory.AUDIOBOOK)!!
        val tracks = db.getTracksForBook(book.id)
        assertEquals("Novel", book.title)
        // 90_000 ms is the mvhd duration of the single m4b file, and the book takes its length
        // from that file.
        assertEquals(90_000L, book.totalDurationMs)
        assertTrue(book.coverUrl.startsWith("https://lh3.googleusercontent.com/"))
        assertEquals(listOf("One", "Two", "Three"), tracks.map { it.title })
        // Each chapter becomes a track that ends where the next one starts; the last ends at the
        // 90 s duration.
        assertEquals(listOf(30_000L, 60_000L, 90_000L), tracks.map { it.endOffsetMs })
        assertEquals("gdrive://acc/" + GoogleStandIn.driveId("Novel/book.m4b"), tracks[0].remoteUriOrFileId)
        // At least one ranged request other than the first 16 bytes shows the file was also
        // fetched by further byte ranges.
        assertTrue(server.requests().any { it.header("Range") != null && it.header("Range") != "bytes=0-15" })
    }

    @Test
    fun staleTokenGets401AndOneRefresh() = runBlocking<Unit> {
        put("drive/a.mp3")
        start()
        val stale = db.upsertAccount(acc.copy(accessToken = "stale", tokenExpiryMs = System.currentTimeMillis() + 3_600_000L))
        assertEquals(listOf("a.mp3"), drive.listFolder(stale).map { it.name })
        assertEquals(1, server.requests().count { it.path == "/token" })
        // The refreshed token is written back to the database.
        assertNotEquals("stale", db.getAccount("acc")!!.accessToken)
    }

    @Test
    fun loopbackSignInExchangesTheCodeWithPkce() = runBlocking<Unit> {
        start()
        val session = drive.startLoopbackOAuthSession("cid")
        // The exchange waits for the loopback callback, so it runs on IO while this thread plays
        // the browser.
        val signedIn = async(Dispatchers.IO) { drive.awaitLoopbackAndExchange(session, "cid", "sec") }
        // The browser's part: open the sign-in URL and follow its redirect to the loopback callback.
        OkHttpClient.Builder().addInterceptor(OriginOverrides).build()
            .newCall(Request.Builder().url(session.authUrl).build()).execute().use { assertEquals(200, it.code) }
        val account = signedIn.await()
        assertEquals("reader@example.com", account.email)
        assertTrue(account.refreshToken.isNotBlank())
        // single also asserts there was exactly one token request, and its body must carry the
        // session's PKCE verifier.
        assertTrue(server.requests().single { it.path == "/token" }.text.contains("code_verifier=" + session.codeVerifier))
    }

    @Test
    fun parsedConfigConnectsThroughItsRefreshToken() = runBlocking<Unit> {
        start()
        // The section name gd becomes the display name. The config holds no access token, so one
        // is obtained with refresh_token rt.
        val parsed = CredentialConfigParser.parse("[gd]\ntype = drive\nclient_id = cid\nclient_secret = sec\nrefresh_token = rt")
        val account = drive.connectFromParsedConfig(parsed)
        assertEquals("gd", account.displayName)
        assertEquals("reader@example.com", account.email)
        assertTrue(account.accessToken.startsWith("ya29."))
    }

    private fun vaultJson(): ByteArray {
        // Entry one has a mixed-case email and a title; entry two has its own refresh token and no
        // title.
        val entries = JSONArray().put(JSONObject().put("email", "A@x.com").put("title", "Alpha").put("totp_secret", "GEZDGNBV"))
            .put(JSONObject().put("email", "b@x.com").put("drive_refresh_token", "own"))
        // drive_tokens is added to the envelope after encryption and keyed by the lower-cased
        // email, so it sits outside the encrypted part.
        return HaRiVaultCrypto.encryptEnvelope(JSONObject().put("entries", entries), "master", "pet")
            .put("drive_tokens", JSONObject().put("a@x.com", JSONObject().put("client_id", "cid").put("refresh_token", "rt")))
            .toString().toByteArray()
    }

    @Test
    fun vaultPulledFromHubAndDriveUnlocksAccounts() = runBlocking<Unit> {
        // dash is the hub's dashboard password. The same vault sits on the hub and in the drive's
        // backups folder.
        put("hub/password.txt", "dash".toByteArray())
        put("hub/vault.json", vaultJson())
        put("drive/backups/harivault.json", vaultJson())
        start()
        val vault = HaRiVaultClient(drive)
        val bundle = vault.pullVaultFromServer(HaRiVaultClient.SERVER_PRESETS.first(), "dash")
        // The hint and the entry count are available before unlocking.
        assertEquals("pet" to 2, bundle.hint to bundle.entryCount)
        val accounts = vault.unlockAndExtractAccounts(bundle, "master")
        // The untitled entry uses its email as its title.
        assertEquals(listOf("Alpha", "b@x.com"), accounts.map { it.title })
        assertEquals(listOf("rt", "own"), accounts.map { it.driveRefreshToken })
        assertEquals("cid", accounts[0].driveClientId)
        // The copy in the drive's backups folder unlocks to the same two accounts.
        assertEquals(2, vault.unlockAndExtractAccounts(vault.pullVaultFromConnectedDrive(acc), "master").size)
    }

    @Test
    fun wrongDashboardOrMasterPasswordIsRefused() = runBlocking<Unit> {
        put("hub/password.txt", "dash".toByteArray())
        put("hub/vault.json", vaultJson())
        start()
        val vault = HaRiVaultClient(drive)
        // assertThrows takes a plain lambda, so the suspend pull is wrapped in runBlocking; the
        // wrong dashboard password must be refused.
        assertThrows(SecurityException::class.java) { runBlocking { vault.pullVaultFromServer(HaRiVaultClient.SERVER_PRESETS.first(), "nope") } }
        // Parsing local bytes needs no server, so only the master password is checked next.
        val bundle = vault.parseVaultBundleFromBytes(vaultJson())
        assertThrows(SecurityException::class.java) { vault.unlockAndExtractAccounts(bundle, "wrong") }
    }
}
