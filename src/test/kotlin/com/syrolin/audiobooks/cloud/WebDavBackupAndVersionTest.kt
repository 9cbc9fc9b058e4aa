/*
 * Tests WebDavClient and the backup and version calls of GoogleDriveClient, each against a local
 * server started for the test. A WebDAV process from startWebDav backs the connect, list and
 * import test. StandInServer serves the backup and version files from the temporary folder, and
 * its origins are published in the "hariplay.origins" property. Every server or process started is
 * registered in closers, and @After runs those closers and clears the property so no state leaks
 * into other tests.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.freshDatabase
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.startWebDav
import com.syrolin.audiobooks.wav
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebDavBackupAndVersionTest {
    @get:Rule val tmp = TemporaryFolder()
    private val db = freshDatabase()
    /**
     * Stop actions for servers and processes started during a test, all run in stop.
     */
    private val closers = mutableListOf<() -> Unit>()

    @After fun stop() {
        closers.forEach { it() }
        System.clearProperty("hariplay.origins")
    }

    private fun standIn(): StandInServer = StandInServer(tmp.root).also {
        closers += it::close
        System.setProperty("hariplay.origins", it.origins())
    }

    @Test
    fun webDavConnectListsAndImportsThroughRclone() = runBlocking<Unit> {
        val dir = tmp.newFolder("dav")
        wav(File(dir, "Book/02 Two.wav")); wav(File(dir, "Book/01 One.wav")); File(dir, "Book/notes.txt").writeText("x")
        val (process, url) = startWebDav(dir, "u", "p")
        closers += process::destroy
        val client = WebDavClient(db, OkHttpClient())
        // A wrong password must throw, and the next line checks that no "NAS" account was saved on
        // that failure.
        assertThrows(Exception::class.java) { runBlocking { client.connectWebDav("NAS", url, "u", "wrong") } }
        assertTrue(db.accounts.value.none { it.displayName == "NAS" })

        val account = client.connectWebDav("NAS", url, "u", "p")
        // The root listing must contain exactly one folder, and single throws if it holds none or
        // more.
        val folder = client.listDirectory(account, url).single { it.isFolder }
        assertEquals("Book", folder.name)
        // Only the two WAVs are listed, in name order: notes.txt is left out and "02 Two" was
        // written before "01 One".
        assertEquals(listOf("01 One.wav", "02 Two.wav"), client.listDirectory(account, folder.id).map { it.name })
        val book = client.importWebDavFolderAsCollection(account, folder.id, folder.name, MediaCategory.MUSIC)!!
        val tracks = db.getTracksForBook(book.id)
        // The remote URI joins the account id, the folder id without its trailing slash and the
        // file name percent-encoded, so the space becomes %20.
        assertEquals(listOf("webdav://${account.id}/${folder.id.trimEnd('/')}/01%20One.wav"), tracks.take(1).map { it.remoteUriOrFileId })
        assertEquals(2, tracks.size)
    }

    @Test
    fun backupPushThenPullBySlot() = runBlocking<Unit> {
        File(tmp.root, "keys").mkdirs(); File(tmp.root, "keys/backup.txt").writeText("YOUR_BACKUP_KEY")
        val server = standIn()
        val drive = GoogleDriveClient(db)
        val updatedAt = drive.pushCloudflareBackup("""{"books":[]}""", encrypted = false, summary = "0 books", slot = "phone")
        assertTrue(updatedAt.isNotBlank())
        // Pulling the same slot must return the pushed bytes and the same timestamp the push
        // returned.
        val (bytes, pulledAt) = drive.pullCloudflareBackup("phone")
        assertEquals("""{"books":[]}""", String(bytes))
        assertEquals(updatedAt, pulledAt)
        // A slot that was never pushed makes the pull throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { drive.pullCloudflareBackup("tablet") } }
        assertTrue(server.requests().all { it.header("X-HaRiPlay-Key") == "YOUR_BACKUP_KEY" })
    }

    @Test
    fun versionCheckFallsBackFromPagesToEdge() = runBlocking<Unit> {
        // A fail marker under pages/ makes that origin fail, so the answer 322 can only come from
        // edge. The request log must show exactly one attempt per host, pages first.
        File(tmp.root, "pages").mkdirs(); File(tmp.root, "pages/fail").writeText("")
        File(tmp.root, "pages/version.json").writeText("""{"versionCode":1}""")
        File(tmp.root, "edge").mkdirs(); File(tmp.root, "edge/version.json").writeText("""{"versionCode":322}""")
        val server = standIn()
        assertEquals(322, GoogleDriveClient(db).checkCloudflareVersion().getInt("versionCode"))
        assertEquals(listOf("app.audiobooks.example", "edge.audiobooks.example"), server.requests().map { it.host })
        // With edge failing as well, no origin is left and the check throws.
        File(tmp.root, "edge/fail").writeText("")
        assertThrows(IllegalStateException::class.java) { runBlocking { GoogleDriveClient(db).checkCloudflareVersion() } }
    }
}
