/*
 * Keeps the app's library in one SQLite file and mirrors it into StateFlows that the UI can
 * observe: cloud accounts, audiobook-like books with their ordered tracks, playlists with ordered
 * items, bookmarks and key/value settings. A single instance comes from getInstance. Its init
 * seeds fixed accounts and loads every flow. Most public writers are @Synchronized, change the
 * table, then re-query it and assign the result to the matching flow, so observers see the stored
 * state rather than the argument passed in. Whether position, speed and finished flags are kept
 * depends on the item's category through shouldResumeCategory. A JSON export/import pair rebuilds
 * the library through the same writers, so their merge rules also apply to restored data.
 */
package com.syrolin.audiobooks.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.PlaylistTrackItem

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private so the only way in is getInstance; passing applicationContext to
 * SQLiteOpenHelper keeps the helper from holding a short-lived Activity context.
 */
class AudiobookDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "hariplay_v2.db", null, DATABASE_VERSION) {

    /**
     * Snapshot of the accounts table ordered by created_at ascending, replaced after each account
     * write; it starts empty and is first filled by refreshAll in init.
     */
    private val _accounts = MutableStateFlow<List<CloudAccount>>(emptyList())
    val accounts: StateFlow<List<CloudAccount>> = _accounts.asStateFlow()

    /**
     * Snapshot of the books table in the order built by queryBooks, so recently played books come
     * first; tracks are not held in any flow and are read on demand.
     */
    private val _books = MutableStateFlow<List<Audiobook>>(emptyList())
    val books: StateFlow<List<Audiobook>> = _books.asStateFlow()

    /**
     * Snapshot of the playlists table, newest created first; items are read on demand through
     * getPlaylistItems.
     */
    private val _playlists = MutableStateFlow<List<MediaPlaylist>>(emptyList())
    val playlists: StateFlow<List<MediaPlaylist>> = _playlists.asStateFlow()

    /**
     * Snapshot of all bookmarks, newest first; deleteBook also refreshes it because deleting a
     * book removes that book's bookmarks.
     */
    private val _bookmarks = MutableStateFlow<List<Bookmark>>(emptyList())
    val bookmarks: StateFlow<List<Bookmark>> = _bookmarks.asStateFlow()

    /**
     * Starts as AppSettings() defaults until querySettings replaces it in init; saveSettings
     * assigns the passed object directly instead of re-reading the table.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Runs only when the file does not exist yet, on the first readableDatabase or
     * writableDatabase access, which the init block triggers; it builds the newest schema
     * directly, so onUpgrade is not run for fresh installs.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE accounts (
                id TEXT PRIMARY KEY,
                provider TEXT NOT NULL,
                display_name TEXT NOT NULL,
                email TEXT NOT NULL DEFAULT '',
                access_token TEXT NOT NULL DEFAULT '',
                refresh_token TEXT NOT NULL DEFAULT '',
                token_expiry_ms INTEGER NOT NULL DEFAULT 0,
                client_id TEXT NOT NULL DEFAULT '',
                client_secret TEXT NOT NULL DEFAULT '',
                api_key TEXT NOT NULL DEFAULT '',
                base_url TEXT NOT NULL DEFAULT '',
                username TEXT NOT NULL DEFAULT '',
                password TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // The category column has a default so rows without one read back as AUDIOBOOK; the
        // progress columns (current_track_index, current_position_ms, playback_speed, is_finished,
        // last_played_at) are what updatePlaybackProgress and markBookFinished rewrite.
        db.execSQL(
            """
            CREATE TABLE books (
                id TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                author TEXT NOT NULL DEFAULT '',
                account_id TEXT NOT NULL DEFAULT '',
                provider TEXT NOT NULL,
                remote_folder_id TEXT NOT NULL DEFAULT '',
                category TEXT NOT NULL DEFAULT 'AUDIOBOOK',
                cover_url TEXT NOT NULL DEFAULT '',
                local_cover_path TEXT NOT NULL DEFAULT '',
                total_duration_ms INTEGER NOT NULL DEFAULT 0,
                track_count INTEGER NOT NULL DEFAULT 0,
                current_track_index INTEGER NOT NULL DEFAULT 0,
                current_position_ms INTEGER NOT NULL DEFAULT 0,
                playback_speed REAL NOT NULL DEFAULT 1.0,
                is_finished INTEGER NOT NULL DEFAULT 0,
                is_offline INTEGER NOT NULL DEFAULT 0,
                added_at INTEGER NOT NULL DEFAULT 0,
                last_played_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Track rows are keyed by their own id but grouped by book_id; end_offset_ms defaults to
        // -1 and is stored as given, and local_file_path stays empty until a download path is
        // recorded.
        db.execSQL(
            """
            CREATE TABLE tracks (
                id TEXT PRIMARY KEY,
                book_id TEXT NOT NULL,
                track_index INTEGER NOT NULL,
                title TEXT NOT NULL,
                remote_uri TEXT NOT NULL,
                mime_type TEXT NOT NULL DEFAULT 'audio/mpeg',
                size_bytes INTEGER NOT NULL DEFAULT 0,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                start_offset_ms INTEGER NOT NULL DEFAULT 0,
                end_offset_ms INTEGER NOT NULL DEFAULT -1,
                local_file_path TEXT NOT NULL DEFAULT '',
                is_finished INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // The composite index matches the WHERE book_id plus ORDER BY track_index query in
        // getTracksForBook, and deleteBook and saveBookWithTracks also filter on book_id.
        db.execSQL("CREATE INDEX idx_tracks_book ON tracks(book_id, track_index)")

        // Playlist tables are built by a shared helper so a fresh install and an upgrade from
        // version 1 end up with the same definitions.
        createPlaylistTables(db)

        // Bookmarks copy the book and track titles at creation time, so they still display text
        // after the book is deleted or retitled; nothing here updates them later.
        db.execSQL(
            """
            CREATE TABLE bookmarks (
                id TEXT PRIMARY KEY,
                book_id TEXT NOT NULL,
                book_title TEXT NOT NULL DEFAULT '',
                track_index INTEGER NOT NULL,
                track_title TEXT NOT NULL DEFAULT '',
                position_ms INTEGER NOT NULL DEFAULT 0,
                note TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Settings are stored as one row per key with the value as text; saveSettings writes them
        // with toString and querySettings parses them back with per-key defaults.
        db.execSQL("CREATE TABLE app_settings (key TEXT PRIMARY KEY, val TEXT NOT NULL)")
    }

    /**
     * Uses IF NOT EXISTS for both tables and the index, so it can run on a database that already
     * has them, which happens when onUpgrade calls it.
     */
    private fun createPlaylistTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS playlists (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT 'AUDIOBOOK',
                item_count INTEGER NOT NULL DEFAULT 0,
                current_track_index INTEGER NOT NULL DEFAULT 0,
                current_position_ms INTEGER NOT NULL DEFAULT 0,
                playback_speed REAL NOT NULL DEFAULT 1.0,
                is_offline INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL DEFAULT 0,
                last_played_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS playlist_items (
                id TEXT PRIMARY KEY,
                playlist_id TEXT NOT NULL,
                item_index INTEGER NOT NULL,
                title TEXT NOT NULL,
                artist_source TEXT NOT NULL DEFAULT '',
                account_id TEXT NOT NULL DEFAULT '',
                remote_uri TEXT NOT NULL,
                mime_type TEXT NOT NULL DEFAULT 'audio/mpeg',
                size_bytes INTEGER NOT NULL DEFAULT 0,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                start_offset_ms INTEGER NOT NULL DEFAULT 0,
                end_offset_ms INTEGER NOT NULL DEFAULT -1,
                local_file_path TEXT NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )
        // Supports the playlist_id filter with item_index ordering used by getPlaylistItems, and
        // the playlist_id deletes in deletePlaylist and the import path.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_pl_items ON playlist_items(playlist_id, item_index)")
    }

    /**
     * Only the step from versions below 2 exists, matching DATABASE_VERSION 2; raising the version
     * needs a new branch here, or the new schema will never reach upgraded installs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // runCatching swallows any failure of the ALTER, such as a books table that already
            // has category, so the upgrade can continue to the playlist tables.
            runCatching { db.execSQL("ALTER TABLE books ADD COLUMN category TEXT NOT NULL DEFAULT 'AUDIOBOOK'") }
            createPlaylistTables(db)
        }
    }

    /**
     * This block comes after the flow properties in the class body, so they are initialized before
     * refreshAll assigns to them; moving it above them would make those assignments hit
     * uninitialized fields.
     */
    init {
        // Seeding runs before refreshAll so the first accounts snapshot already contains the fixed
        // rows.
        ensurePreloadedAccounts()
        refreshAll()
    }

    /**
     * Runs on every construction and again at the end of importFullBackupJson. It removes
     * GOOGLE_DRIVE_OAUTH rows that match either of the two fixed addresses and have no access or
     * refresh token, then writes the two fixed HARI_CLOUD_EDGE rows. It does not refresh _accounts
     * itself; callers re-query afterwards.
     */
    @Synchronized
    fun ensurePreloadedAccounts() {
        val existing = queryAccounts()
        // Both accounts use fixed ids, so the replace insert below targets the same two rows every
        // time instead of adding new ones.
        val preloaded = listOf(
            CloudAccount(
                id = "gd_reader_one",
                provider = CloudProviderType.HARI_CLOUD_EDGE,
                displayName = "reader.one@example.com",
                email = "reader.one@example.com",
                baseUrl = "https://edge.example",
                createdAt = 1700000001L
            ),
            CloudAccount(
                id = "gd_reader_two",
                provider = CloudProviderType.HARI_CLOUD_EDGE,
                displayName = "reader.two@example.com",
                email = "reader.two@example.com",
                baseUrl = "https://edge.example",
                createdAt = 1700000002L
            )
        )

        // Only token-less rows are removed, so an OAuth account for the same address that has a
        // stored token is left alone.
        existing
            .filter {
                (it.email.equals("reader.one@example.com", ignoreCase = true) ||
                    it.email.equals("reader.two@example.com", ignoreCase = true)) &&
                    it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                    it.accessToken.isBlank() &&
                    it.refreshToken.isBlank()
            }
            .forEach { stale ->
                writableDatabase.delete("accounts", "id = ?", arrayOf(stale.id))
            }

        // CONFLICT_REPLACE on the fixed id overwrites the row completely, so any tokens,
        // credentials or edits stored on these two accounts are reset to blanks each time this
        // runs.
        preloaded.forEach { account ->
            val values = ContentValues().apply {
                put("id", account.id)
                put("provider", account.provider.name)
                put("display_name", account.displayName)
                put("email", account.email)
                put("access_token", "")
                put("refresh_token", "")
                put("token_expiry_ms", 0L)
                put("client_id", "")
                put("client_secret", "")
                put("api_key", "")
                put("base_url", account.baseUrl)
                put("username", "")
                put("password", "")
                put("created_at", account.createdAt)
            }
            writableDatabase.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Reloads all five flows from disk; useful after writes that bypass the per-table refresh,
     * such as markTrackLocalFile.
     */
    @Synchronized
    fun refreshAll() {
        _accounts.value = queryAccounts()
        _books.value = queryBooks()
        _playlists.value = queryPlaylists()
        _bookmarks.value = queryBookmarks()
        _settings.value = querySettings()
    }

    /**
     * Inserts or replaces an account and returns the version actually stored. For
     * GOOGLE_DRIVE_OAUTH accounts with a non-blank email it first looks for a stored OAuth row
     * with the same email, ignoring case, so signing in again reuses that row instead of creating
     * a duplicate. Other providers and blank emails are written by id only.
     */
    @Synchronized
    fun upsertAccount(account: CloudAccount): CloudAccount {
        val existingByEmail = if (account.email.isBlank() || account.provider != CloudProviderType.GOOGLE_DRIVE_OAUTH) {
            null
        } else {
            queryAccounts().firstOrNull {
                it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                    it.email.equals(account.email, ignoreCase = true)
            }
        }
        // Merging keeps the stored id, and fills a blank refreshToken, clientId or clientSecret
        // from the stored row. Example: a stored row with id "a1" and refresh token "r", plus an
        // incoming account with id "x9" and a blank refresh token, is written as id "a1" with
        // refresh token "r". The access token and expiry are always taken from the incoming
        // account.
        val canonical = if (existingByEmail != null) {
            account.copy(
                id = existingByEmail.id,
                refreshToken = if (account.refreshToken.isBlank()) existingByEmail.refreshToken else account.refreshToken,
                clientId = if (account.clientId.isBlank()) existingByEmail.clientId else account.clientId,
                clientSecret = if (account.clientSecret.isBlank()) existingByEmail.clientSecret else account.clientSecret
            )
        } else {
            account
        }

        val values = ContentValues().apply {
            put("id", canonical.id)
            put("provider", canonical.provider.name)
            put("display_name", canonical.displayName)
            put("email", canonical.email)
            put("access_token", canonical.accessToken)
            put("refresh_token", canonical.refreshToken)
            put("token_expiry_ms", canonical.tokenExpiryMs)
            put("client_id", canonical.clientId)
            put("client_secret", canonical.clientSecret)
            put("api_key", canonical.apiKey)
            put("base_url", canonical.baseUrl)
            put("username", canonical.username)
            put("password", canonical.password)
            put("created_at", canonical.createdAt)
        }
        // Replace conflicts on the primary key, so the whole row is overwritten with the canonical
        // values, including created_at from the incoming account.
        writableDatabase.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        _accounts.value = queryAccounts()
        return canonical
    }

    /**
     * Touches only the two token columns, so the refresh token and credentials stay as stored. An
     * id with no row updates nothing, and the flow is re-queried anyway.
     */
    @Synchronized
    fun updateAccountToken(accountId: String, accessToken: String, expiryMs: Long) {
        val values = ContentValues().apply {
            put("access_token", accessToken)
            put("token_expiry_ms", expiryMs)
        }
        writableDatabase.update("accounts", values, "id = ?", arrayOf(accountId))
        _accounts.value = queryAccounts()
    }

    @Synchronized
    fun deleteAccount(accountId: String) {
        writableDatabase.delete("accounts", "id = ?", arrayOf(accountId))
        _accounts.value = queryAccounts()
    }

    /**
     * Reads the in-memory snapshot first and falls back to a database query when the id is not
     * cached, for example if called before a refresh. It is not synchronized, so it can run
     * alongside a writer.
     */
    fun getAccount(accountId: String): CloudAccount? {
        return _accounts.value.firstOrNull { it.id == accountId } ?: queryAccounts().firstOrNull { it.id == accountId }
    }

    /** YouTube chỉ lưu vị trí nghe khi youtubeResumeEnabled được bật trong Cài đặt. */
    fun shouldResumeCategory(category: MediaCategory): Boolean = when (category) {
        // The when has no else branch, so adding a MediaCategory value will not compile until it
        // is given a resume rule here.
        MediaCategory.AUDIOBOOK -> true
        MediaCategory.MUSIC -> false
        MediaCategory.YOUTUBE -> _settings.value.youtubeResumeEnabled
    }

    /**
     * Replaces a book and its full track list in one transaction, merging with any stored row so
     * scanning again does not lose local state. For resumable categories, it keeps position,
     * speed, finished flags and last played time. For other categories, those are reset to the
     * start at speed 1. The stored track_count always equals tracks.size.
     */
    @Synchronized
    fun saveBookWithTracks(book: Audiobook, tracks: List<BookTrack>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The existing row is read inside the transaction before the replace insert; reading
            // it afterwards would return the new values and the merge would have nothing to keep.
            val existing = queryBooks().firstOrNull { it.id == book.id }
            val shouldResume = shouldResumeCategory(book.category)
            // Existing book: a blank incoming cover path keeps the stored one, the offline flag is
            // the OR of both, and lastPlayedAt is always the stored value.
            val merged = if (existing != null) {
                book.copy(
                    localCoverPath = book.localCoverPath.ifEmpty { existing.localCoverPath },
                    currentTrackIndex = if (shouldResume) {
                        // Clamps the saved track to the new list. Example: stored index 7 and 5
                        // new tracks gives coerceAtMost(4), so 4. With 0 tracks, (0 -
                        // 1).coerceAtLeast(0) is 0, so the index becomes 0.
                        existing.currentTrackIndex.coerceAtMost((tracks.size - 1).coerceAtLeast(0))
                    } else {
                        0
                    },
                    currentPositionMs = if (shouldResume) existing.currentPositionMs else 0L,
                    playbackSpeed = if (shouldResume) existing.playbackSpeed else 1f,
                    isFinished = shouldResume && existing.isFinished,
                    isOfflineAvailable = existing.isOfflineAvailable || book.isOfflineAvailable,
                    lastPlayedAt = existing.lastPlayedAt
                )
            } else {
                // New book: playback starts at the first track at 0 ms; the incoming speed is kept
                // only for resumable categories, and isFinished and lastPlayedAt come from the
                // argument unchanged.
                book.copy(
                    trackCount = tracks.size,
                    currentTrackIndex = 0,
                    currentPositionMs = 0L,
                    playbackSpeed = if (shouldResume) book.playbackSpeed else 1f
                )
            }

            // trackCount is set from the list here for both branches, so whatever trackCount the
            // caller put on the book is ignored.
            val values = bookToValues(merged.copy(trackCount = tracks.size))
            db.insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE)

            // The old tracks are read into a map by index before the delete below; reversing these
            // two steps would lose every stored local_file_path and finished flag.
            val existingTracks = getTracksForBook(book.id).associateBy { it.index }
            // All old tracks of the book are removed, so tracks missing from the new list
            // disappear; their data survives only if a new track has the same index.
            db.delete("tracks", "book_id = ?", arrayOf(book.id))
            tracks.forEach { track ->
                val existingTrack = existingTracks[track.index]
                // Matching is by track index, not id. Example: old index 2 had a downloaded path,
                // new index 2 has an empty path, so the old path is kept even if the track id
                // changed.
                val localPath = track.localFilePath.ifEmpty { existingTrack?.localFilePath.orEmpty() }
                val values = ContentValues().apply {
                    put("id", track.id)
                    put("book_id", book.id)
                    put("track_index", track.index)
                    put("title", track.title)
                    put("remote_uri", track.remoteUriOrFileId)
                    put("mime_type", track.mimeType)
                    put("size_bytes", track.sizeBytes)
                    put("duration_ms", track.durationMs)
                    put("start_offset_ms", track.startOffsetMs)
                    put("end_offset_ms", track.endOffsetMs)
                    put("local_file_path", localPath)
                    put(
                        "is_finished",
                        if (shouldResume && (track.isFinished || existingTrack?.isFinished == true)) 1 else 0
                    )
                }
                db.insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The flow is refreshed only after endTransaction; if the body threw, the transaction is
        // rolled back and the exception leaves before this line.
        _books.value = queryBooks()
    }

    /**
     * Stores the listening position for either a playlist or a book. Ids starting with "pl_", the
     * prefix createPlaylist gives, are routed to the playlists table. Anything else is looked up
     * as a book. Unknown ids do nothing. totalDurationMs of -1 or 0 and a null speed leave those
     * columns unchanged.
     */
    @Synchronized
    fun updatePlaybackProgress(
        bookId: String,
        trackIndex: Int,
        positionMs: Long,
        totalDurationMs: Long = -1L,
        speed: Float? = null,
        touchLastPlayed: Boolean = true
    ) {
        if (bookId.startsWith("pl_")) {
            val playlist = getPlaylist(bookId) ?: return
            // Non-resumable playlists keep no position; with touchLastPlayed they only get a new
            // last_played_at, and without it the call writes nothing.
            if (!shouldResumeCategory(playlist.category)) {
                if (touchLastPlayed) {
                    val values = ContentValues().apply {
                        put("last_played_at", System.currentTimeMillis())
                    }
                    writableDatabase.update("playlists", values, "id = ?", arrayOf(bookId))
                    _playlists.value = queryPlaylists()
                }
                return
            }
            val values = ContentValues().apply {
                put("current_track_index", trackIndex)
                // Negative positions are stored as 0. Example: a seek reported as -200 ms is saved
                // as 0. The track index is written as given without a range check.
                put("current_position_ms", positionMs.coerceAtLeast(0L))
                speed?.let { put("playback_speed", it) }
                if (touchLastPlayed) put("last_played_at", System.currentTimeMillis())
            }
            writableDatabase.update("playlists", values, "id = ?", arrayOf(bookId))
            _playlists.value = queryPlaylists()
            return
        }
        val book = getBook(bookId) ?: return
        // Non-resumable books are pinned to track 0 at 0 ms whenever last played is touched; with
        // touchLastPlayed false, as in the import path, nothing is written.
        if (!shouldResumeCategory(book.category)) {
            if (touchLastPlayed) {
                val values = ContentValues().apply {
                    put("current_track_index", 0)
                    put("current_position_ms", 0L)
                    put("last_played_at", System.currentTimeMillis())
                }
                writableDatabase.update("books", values, "id = ?", arrayOf(bookId))
                _books.value = queryBooks()
            }
            return
        }
        val values = ContentValues().apply {
            put("current_track_index", trackIndex)
            put("current_position_ms", positionMs.coerceAtLeast(0L))
            // The duration column is written only for positive values, so the default -1 keeps the
            // stored total.
            if (totalDurationMs > 0L) put("total_duration_ms", totalDurationMs)
            speed?.let { put("playback_speed", it) }
            if (touchLastPlayed) put("last_played_at", System.currentTimeMillis())
        }
        writableDatabase.update("books", values, "id = ?", arrayOf(bookId))
        _books.value = queryBooks()
    }

    /**
     * Ignored for non-resumable categories. Marking unfinished also rewinds to track 0 at 0 ms.
     * Marking finished leaves the position where it was.
     */
    @Synchronized
    fun markBookFinished(bookId: String, finished: Boolean) {
        val book = getBook(bookId) ?: return
        if (!shouldResumeCategory(book.category)) return
        val values = ContentValues().apply {
            put("is_finished", if (finished) 1 else 0)
            if (!finished) {
                put("current_track_index", 0)
                put("current_position_ms", 0L)
            }
        }
        writableDatabase.update("books", values, "id = ?", arrayOf(bookId))
        _books.value = queryBooks()
    }

    /**
     * Records a downloaded file for one track by its id. No flow is refreshed because tracks are
     * not part of any snapshot; callers read them with getTracksForBook.
     */
    @Synchronized
    fun markTrackLocalFile(trackId: String, localPath: String) {
        val values = ContentValues().apply {
            put("local_file_path", localPath)
        }
        writableDatabase.update("tracks", values, "id = ?", arrayOf(trackId))
    }

    /**
     * A null localCoverPath leaves the stored cover path untouched, while an empty string
     * overwrites it with empty.
     */
    @Synchronized
    fun markBookOfflineStatus(bookId: String, isOffline: Boolean, localCoverPath: String? = null) {
        val values = ContentValues().apply {
            put("is_offline", if (isOffline) 1 else 0)
            localCoverPath?.let { put("local_cover_path", it) }
        }
        writableDatabase.update("books", values, "id = ?", arrayOf(bookId))
        _books.value = queryBooks()
    }

    /**
     * Deletes the book's tracks and bookmarks before the book row, then refreshes both affected
     * flows; playlist items are separate rows and are not touched.
     */
    @Synchronized
    fun deleteBook(bookId: String) {
        val db = writableDatabase
        db.delete("tracks", "book_id = ?", arrayOf(bookId))
        db.delete("bookmarks", "book_id = ?", arrayOf(bookId))
        db.delete("books", "id = ?", arrayOf(bookId))
        _books.value = queryBooks()
        _bookmarks.value = queryBookmarks()
    }

    /**
     * Cache first, database fallback, unsynchronized, like getAccount.
     */
    fun getBook(bookId: String): Audiobook? {
        return _books.value.firstOrNull { it.id == bookId } ?: queryBooks().firstOrNull { it.id == bookId }
    }

    /**
     * Returns the book's tracks sorted by track_index, or an empty list for an unknown id; it
     * always queries the database, and saveBookWithTracks calls it inside its transaction.
     */
    fun getTracksForBook(bookId: String): List<BookTrack> {
        val list = mutableListOf<BookTrack>()
        val db = readableDatabase
        val c = db.rawQuery(
            "SELECT * FROM tracks WHERE book_id = ? ORDER BY track_index ASC",
            arrayOf(bookId)
        )
        // use closes the cursor even if a column lookup throws; getColumnIndexOrThrow fails loudly
        // if the schema lacks a column instead of reading a wrong index.
        c.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(
                    BookTrack(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        bookId = cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                        index = cursor.getInt(cursor.getColumnIndexOrThrow("track_index")),
                        title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        remoteUriOrFileId = cursor.getString(cursor.getColumnIndexOrThrow("remote_uri")),
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                        sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("size_bytes")),
                        durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms")),
                        startOffsetMs = cursor.getLong(cursor.getColumnIndexOrThrow("start_offset_ms")),
                        endOffsetMs = cursor.getLong(cursor.getColumnIndexOrThrow("end_offset_ms")),
                        localFilePath = cursor.getString(cursor.getColumnIndexOrThrow("local_file_path")),
                        isFinished = cursor.getInt(cursor.getColumnIndexOrThrow("is_finished")) == 1
                    )
                )
            }
        }
        return list
    }

    // ─── Playlists ───────────────────────────────────────────────────────────

    @Synchronized
    fun createPlaylist(name: String, category: MediaCategory): MediaPlaylist {
        // The id is "pl_" plus the first 8 characters of a random UUID; updatePlaybackProgress
        // relies on this prefix to tell playlists from books.
        val id = "pl_${UUID.randomUUID().toString().take(8)}"
        // A blank or whitespace-only name falls back to a fixed name that depends on whether the
        // category is AUDIOBOOK.
        val safeName = name.trim().ifBlank {
            if (category == MediaCategory.AUDIOBOOK) "Playlist Sách" else "Playlist Nhạc"
        }
        // Only AUDIOBOOK playlists start at the user's default speed from the current settings
        // snapshot; other categories start at 1.
        val speed = if (category == MediaCategory.AUDIOBOOK) _settings.value.defaultSpeed else 1f
        val playlist = MediaPlaylist(
            id = id,
            name = safeName,
            category = category,
            playbackSpeed = speed
        )
        // item_count starts at 0 and is maintained by addItemsToPlaylist and removePlaylistItem;
        // created_at is whatever the MediaPlaylist object carries.
        val values = ContentValues().apply {
            put("id", playlist.id)
            put("name", playlist.name)
            put("category", playlist.category.name)
            put("item_count", 0)
            put("current_track_index", 0)
            put("current_position_ms", 0L)
            put("playback_speed", playlist.playbackSpeed)
            put("is_offline", 0)
            put("created_at", playlist.createdAt)
            put("last_played_at", 0L)
        }
        writableDatabase.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        _playlists.value = queryPlaylists()
        return playlist
    }

    /**
     * Appends items after the playlist's current ones in one transaction. An empty list returns
     * before any write, so item_count and is_offline stay as they were.
     */
    @Synchronized
    fun addItemsToPlaylist(playlistId: String, newItems: List<PlaylistTrackItem>) {
        if (newItems.isEmpty()) return
        val db = writableDatabase
        // Indexes continue from the number of stored items, which works because removePlaylistItem
        // keeps them contiguous from 0. Example: 3 stored items plus 2 new ones get indexes 3 and
        // 4, and item_count becomes 5.
        var nextIndex = getPlaylistItems(playlistId).size
        db.beginTransaction()
        try {
            newItems.forEach { item ->
                val values = ContentValues().apply {
                    // A blank id gets a fresh "pli_" id; a given id that already exists replaces
                    // that row, moving it to the new index.
                    put("id", item.id.ifBlank { "pli_${UUID.randomUUID().toString().take(8)}" })
                    put("playlist_id", playlistId)
                    // The index always comes from the running counter; any index set on the
                    // incoming item is ignored.
                    put("item_index", nextIndex++)
                    put("title", item.title)
                    put("artist_source", item.artistOrSource)
                    put("account_id", item.accountId)
                    put("remote_uri", item.remoteUri)
                    put("mime_type", item.mimeType)
                    put("size_bytes", item.sizeBytes)
                    put("duration_ms", item.durationMs)
                    put("start_offset_ms", item.startOffsetMs)
                    put("end_offset_ms", item.endOffsetMs)
                    put("local_file_path", item.localFilePath)
                }
                db.insertWithOnConflict("playlist_items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            val values = ContentValues().apply {
                put("item_count", nextIndex)
                // Adding items always clears the playlist's offline flag;
                // markPlaylistOfflineStatus is what sets it again.
                put("is_offline", 0)
            }
            db.update("playlists", values, "id = ?", arrayOf(playlistId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        _playlists.value = queryPlaylists()
    }

    /**
     * Deletes one item, then renumbers the rest from 0 and stores the new count. Example: items at
     * 0, 1, 2, 3 with index 1 removed become 0, 1, 2 and item_count 3. The read of the remaining
     * items happens after the delete, so it no longer includes the removed row.
     */
    @Synchronized
    fun removePlaylistItem(playlistId: String, itemId: String) {
        val db = writableDatabase
        db.delete("playlist_items", "id = ?", arrayOf(itemId))
        val remaining = getPlaylistItems(playlistId)
        db.beginTransaction()
        try {
            remaining.forEachIndexed { idx, item ->
                val values = ContentValues().apply { put("item_index", idx) }
                db.update("playlist_items", values, "id = ?", arrayOf(item.id))
            }
            db.update(
                "playlists",
                ContentValues().apply { put("item_count", remaining.size) },
                "id = ?",
                arrayOf(playlistId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        _playlists.value = queryPlaylists()
    }

    /**
     * Like markTrackLocalFile, this updates one row by id and refreshes no flow.
     */
    @Synchronized
    fun markPlaylistItemLocalFile(itemId: String, localPath: String) {
        val values = ContentValues().apply { put("local_file_path", localPath) }
        writableDatabase.update("playlist_items", values, "id = ?", arrayOf(itemId))
    }

    @Synchronized
    fun markPlaylistOfflineStatus(playlistId: String, isOffline: Boolean) {
        val values = ContentValues().apply { put("is_offline", if (isOffline) 1 else 0) }
        writableDatabase.update("playlists", values, "id = ?", arrayOf(playlistId))
        _playlists.value = queryPlaylists()
    }

    /**
     * Items are removed first and then the playlist row; the snapshot drops the playlist
     * afterwards.
     */
    @Synchronized
    fun deletePlaylist(playlistId: String) {
        val db = writableDatabase
        db.delete("playlist_items", "playlist_id = ?", arrayOf(playlistId))
        db.delete("playlists", "id = ?", arrayOf(playlistId))
        _playlists.value = queryPlaylists()
    }

    /**
     * Cache first, then a database query, unsynchronized.
     */
    fun getPlaylist(playlistId: String): MediaPlaylist? {
        return _playlists.value.firstOrNull { it.id == playlistId }
            ?: queryPlaylists().firstOrNull { it.id == playlistId }
    }

    /**
     * Items come back sorted by item_index; an unknown playlist id yields an empty list.
     */
    fun getPlaylistItems(playlistId: String): List<PlaylistTrackItem> {
        val list = mutableListOf<PlaylistTrackItem>()
        val c = readableDatabase.rawQuery(
            "SELECT * FROM playlist_items WHERE playlist_id = ? ORDER BY item_index ASC",
            arrayOf(playlistId)
        )
        c.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(
                    PlaylistTrackItem(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        playlistId = cursor.getString(cursor.getColumnIndexOrThrow("playlist_id")),
                        index = cursor.getInt(cursor.getColumnIndexOrThrow("item_index")),
                        title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        artistOrSource = cursor.getString(cursor.getColumnIndexOrThrow("artist_source")),
                        accountId = cursor.getString(cursor.getColumnIndexOrThrow("account_id")),
                        remoteUri = cursor.getString(cursor.getColumnIndexOrThrow("remote_uri")),
                        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                        sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow("size_bytes")),
                        durationMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration_ms")),
                        startOffsetMs = cursor.getLong(cursor.getColumnIndexOrThrow("start_offset_ms")),
                        endOffsetMs = cursor.getLong(cursor.getColumnIndexOrThrow("end_offset_ms")),
                        localFilePath = cursor.getString(cursor.getColumnIndexOrThrow("local_file_path"))
                    )
                )
            }
        }
        return list
    }

    /**
     * Replace on id means adding a bookmark with an existing id overwrites it instead of failing.
     */
    @Synchronized
    fun addBookmark(bookmark: Bookmark) {
        val values = ContentValues().apply {
            put("id", bookmark.id)
            put("book_id", bookmark.bookId)
            put("book_title", bookmark.bookTitle)
            put("track_index", bookmark.trackIndex)
            put("track_title", bookmark.trackTitle)
            put("position_ms", bookmark.positionMs)
            put("note", bookmark.note)
            put("created_at", bookmark.createdAt)
        }
        writableDatabase.insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        _bookmarks.value = queryBookmarks()
    }

    @Synchronized
    fun deleteBookmark(bookmarkId: String) {
        writableDatabase.delete("bookmarks", "id = ?", arrayOf(bookmarkId))
        _bookmarks.value = queryBookmarks()
    }

    /**
     * Writes every setting key in one transaction so a failure rolls back all of them. Booleans
     * and numbers are stored with toString, for example "true" or "1.25", which querySettings
     * parses back.
     */
    @Synchronized
    fun saveSettings(newSettings: AppSettings) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            putSetting(db, "rewindSeconds", newSettings.rewindSeconds.toString())
            putSetting(db, "forwardSeconds", newSettings.forwardSeconds.toString())
            putSetting(db, "defaultSpeed", newSettings.defaultSpeed.toString())
            putSetting(db, "skipSilence", newSettings.skipSilence.toString())
            putSetting(db, "voiceBoostDb", newSettings.voiceBoostDb.toString())
            putSetting(db, "smartRewind", newSettings.smartRewind.toString())
            putSetting(db, "offlineOnlyMode", newSettings.offlineOnlyMode.toString())
            putSetting(db, "youtubeResumeEnabled", newSettings.youtubeResumeEnabled.toString())
            putSetting(db, "savedHaRiLoginUrl", newSettings.savedHaRiLoginUrl)
            putSetting(db, "savedOAuthClientId", newSettings.savedOAuthClientId)
            putSetting(db, "savedOAuthClientSecret", newSettings.savedOAuthClientSecret)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The flow gets the passed object, not a re-read; fields with no key written here, if any,
        // would differ from what querySettings returns later.
        _settings.value = newSettings
    }

    /**
     * Replace on the key column makes each call an upsert, so one row per key exists.
     */
    private fun putSetting(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("val", value)
        }
        db.insertWithOnConflict("app_settings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Booleans are stored as 1 and 0, which cursorToBook reads back by comparing to 1.
     */
    private fun bookToValues(book: Audiobook): ContentValues {
        return ContentValues().apply {
            put("id", book.id)
            put("title", book.title)
            put("author", book.author)
            put("account_id", book.accountId)
            put("provider", book.provider.name)
            put("remote_folder_id", book.remoteFolderId)
            put("category", book.category.name)
            put("cover_url", book.coverUrl)
            put("local_cover_path", book.localCoverPath)
            put("total_duration_ms", book.totalDurationMs)
            put("track_count", book.trackCount)
            put("current_track_index", book.currentTrackIndex)
            put("current_position_ms", book.currentPositionMs)
            put("playback_speed", book.playbackSpeed)
            put("is_finished", if (book.isFinished) 1 else 0)
            put("is_offline", if (book.isOfflineAvailable) 1 else 0)
            put("added_at", book.addedAt)
            put("last_played_at", book.lastPlayedAt)
        }
    }

    /**
     * Accounts come back oldest first. A provider name that is not a CloudProviderType value is
     * read as GOOGLE_DRIVE_OAUTH instead of failing the whole list.
     */
    private fun queryAccounts(): List<CloudAccount> {
        val list = mutableListOf<CloudAccount>()
        val db = readableDatabase
        val c = db.rawQuery("SELECT * FROM accounts ORDER BY created_at ASC", null)
        c.use { cursor ->
            while (cursor.moveToNext()) {
                val providerName = cursor.getString(cursor.getColumnIndexOrThrow("provider"))
                val provider = runCatching { CloudProviderType.valueOf(providerName) }
                    .getOrDefault(CloudProviderType.GOOGLE_DRIVE_OAUTH)
                list.add(
                    CloudAccount(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        provider = provider,
                        displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name")),
                        email = cursor.getString(cursor.getColumnIndexOrThrow("email")),
                        accessToken = cursor.getString(cursor.getColumnIndexOrThrow("access_token")),
                        refreshToken = cursor.getString(cursor.getColumnIndexOrThrow("refresh_token")),
                        tokenExpiryMs = cursor.getLong(cursor.getColumnIndexOrThrow("token_expiry_ms")),
                        clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id")),
                        clientSecret = cursor.getString(cursor.getColumnIndexOrThrow("client_secret")),
                        apiKey = cursor.getString(cursor.getColumnIndexOrThrow("api_key")),
                        baseUrl = cursor.getString(cursor.getColumnIndexOrThrow("base_url")),
                        username = cursor.getString(cursor.getColumnIndexOrThrow("username")),
                        password = cursor.getString(cursor.getColumnIndexOrThrow("password")),
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                    )
                )
            }
        }
        return list
    }

    /**
     * Played books come first, newest play first, then never-played books (last_played_at 0),
     * newest added first. Example: A played at 500, B never played and added at 900, C played at
     * 300 gives A, C, B.
     */
    private fun queryBooks(): List<Audiobook> {
        val list = mutableListOf<Audiobook>()
        val c = readableDatabase.rawQuery(
            "SELECT * FROM books ORDER BY " +
                "CASE WHEN last_played_at > 0 THEN 0 ELSE 1 END, " +
                "last_played_at DESC, added_at DESC",
            null
        )
        c.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(cursorToBook(cursor))
            }
        }
        return list
    }

    private fun cursorToBook(c: Cursor): Audiobook {
        // getColumnIndex returns -1 when the cursor has no category column, and the book is then
        // read as AUDIOBOOK; an unknown stored name also falls back to AUDIOBOOK below.
        val categoryStr = c.getColumnIndex("category").let { idx ->
            if (idx >= 0) c.getString(idx) else MediaCategory.AUDIOBOOK.name
        }
        val providerName = c.getString(c.getColumnIndexOrThrow("provider"))
        return Audiobook(
            id = c.getString(c.getColumnIndexOrThrow("id")),
            title = c.getString(c.getColumnIndexOrThrow("title")),
            author = c.getString(c.getColumnIndexOrThrow("author")),
            accountId = c.getString(c.getColumnIndexOrThrow("account_id")),
            provider = runCatching { CloudProviderType.valueOf(providerName) }
                .getOrDefault(CloudProviderType.GOOGLE_DRIVE_OAUTH),
            remoteFolderId = c.getString(c.getColumnIndexOrThrow("remote_folder_id")),
            category = runCatching { MediaCategory.valueOf(categoryStr) }.getOrDefault(MediaCategory.AUDIOBOOK),
            coverUrl = c.getString(c.getColumnIndexOrThrow("cover_url")),
            localCoverPath = c.getString(c.getColumnIndexOrThrow("local_cover_path")),
            totalDurationMs = c.getLong(c.getColumnIndexOrThrow("total_duration_ms")),
            trackCount = c.getInt(c.getColumnIndexOrThrow("track_count")),
            currentTrackIndex = c.getInt(c.getColumnIndexOrThrow("current_track_index")),
            currentPositionMs = c.getLong(c.getColumnIndexOrThrow("current_position_ms")),
            playbackSpeed = c.getFloat(c.getColumnIndexOrThrow("playback_speed")),
            isFinished = c.getInt(c.getColumnIndexOrThrow("is_finished")) == 1,
            isOfflineAvailable = c.getInt(c.getColumnIndexOrThrow("is_offline")) == 1,
            addedAt = c.getLong(c.getColumnIndexOrThrow("added_at")),
            lastPlayedAt = c.getLong(c.getColumnIndexOrThrow("last_played_at"))
        )
    }

    /**
     * Newest playlists first; an unrecognised category text is read as AUDIOBOOK.
     */
    private fun queryPlaylists(): List<MediaPlaylist> {
        val list = mutableListOf<MediaPlaylist>()
        val c = readableDatabase.rawQuery("SELECT * FROM playlists ORDER BY created_at DESC", null)
        c.use { cursor ->
            while (cursor.moveToNext()) {
                val categoryStr = cursor.getString(cursor.getColumnIndexOrThrow("category"))
                list.add(
                    MediaPlaylist(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        category = runCatching { MediaCategory.valueOf(categoryStr) }
                            .getOrDefault(MediaCategory.AUDIOBOOK),
                        itemCount = cursor.getInt(cursor.getColumnIndexOrThrow("item_count")),
                        currentTrackIndex = cursor.getInt(cursor.getColumnIndexOrThrow("current_track_index")),
                        currentPositionMs = cursor.getLong(cursor.getColumnIndexOrThrow("current_position_ms")),
                        playbackSpeed = cursor.getFloat(cursor.getColumnIndexOrThrow("playback_speed")),
                        isOfflineAvailable = cursor.getInt(cursor.getColumnIndexOrThrow("is_offline")) == 1,
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                        lastPlayedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_played_at"))
                    )
                )
            }
        }
        return list
    }

    private fun queryBookmarks(): List<Bookmark> {
        val list = mutableListOf<Bookmark>()
        val c = readableDatabase.rawQuery("SELECT * FROM bookmarks ORDER BY created_at DESC", null)
        c.use { cursor ->
            while (cursor.moveToNext()) {
                list.add(
                    Bookmark(
                        id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                        bookId = cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                        bookTitle = cursor.getString(cursor.getColumnIndexOrThrow("book_title")),
                        trackIndex = cursor.getInt(cursor.getColumnIndexOrThrow("track_index")),
                        trackTitle = cursor.getString(cursor.getColumnIndexOrThrow("track_title")),
                        positionMs = cursor.getLong(cursor.getColumnIndexOrThrow("position_ms")),
                        note = cursor.getString(cursor.getColumnIndexOrThrow("note")),
                        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                    )
                )
            }
        }
        return list
    }

    /**
     * Reads all rows into a map, then builds AppSettings with a default for each missing or
     * unparsable value. toBooleanStrictOrNull accepts only "true" or "false", so a stored "True"
     * falls back to the default. A blank login URL is also replaced by the built-in default.
     */
    private fun querySettings(): AppSettings {
        val map = mutableMapOf<String, String>()
        val c = readableDatabase.rawQuery("SELECT key, val FROM app_settings", null)
        c.use { cursor ->
            while (cursor.moveToNext()) {
                map[cursor.getString(0)] = cursor.getString(1)
            }
        }
        return AppSettings(
            rewindSeconds = map["rewindSeconds"]?.toIntOrNull() ?: 15,
            forwardSeconds = map["forwardSeconds"]?.toIntOrNull() ?: 30,
            defaultSpeed = map["defaultSpeed"]?.toFloatOrNull() ?: 1.0f,
            skipSilence = map["skipSilence"]?.toBooleanStrictOrNull() ?: false,
            voiceBoostDb = map["voiceBoostDb"]?.toIntOrNull() ?: 0,
            smartRewind = map["smartRewind"]?.toBooleanStrictOrNull() ?: true,
            offlineOnlyMode = map["offlineOnlyMode"]?.toBooleanStrictOrNull() ?: false,
            youtubeResumeEnabled = map["youtubeResumeEnabled"]?.toBooleanStrictOrNull() ?: true,
            savedHaRiLoginUrl = map["savedHaRiLoginUrl"]?.takeIf { it.isNotBlank() } ?: "https://hub.sample-auth.example",
            savedOAuthClientId = map["savedOAuthClientId"].orEmpty(),
            savedOAuthClientSecret = map["savedOAuthClientSecret"].orEmpty()
        )
    }

    /**
     * Builds one JSON object with accounts, books with nested tracks, playlists with nested items,
     * bookmarks and settings, all read fresh from the database. Local file paths, cover paths,
     * offline flags and item counts are not written.
     */
    @Synchronized
    fun exportFullBackupJson(): JSONObject {
        val root = JSONObject().apply {
            // The schema tag and export time are written, but importFullBackupJson does not read
            // either of them.
            put("schema", "hariplay-backup-v3")
            put("exported_at", System.currentTimeMillis())
        }

        val accountsJson = JSONArray()
        queryAccounts().forEach { account ->
            accountsJson.put(
                JSONObject().apply {
                    put("id", account.id)
                    put("provider", account.provider.name)
                    put("displayName", account.displayName)
                    put("email", account.email)
                    put("accessToken", account.accessToken)
                    put("refreshToken", account.refreshToken)
                    put("tokenExpiryMs", account.tokenExpiryMs)
                    put("clientId", account.clientId)
                    put("clientSecret", account.clientSecret)
                    put("apiKey", account.apiKey)
                    put("baseUrl", account.baseUrl)
                    put("username", account.username)
                    put("password", account.password)
                    put("createdAt", account.createdAt)
                }
            )
        }
        root.put("accounts", accountsJson)

        val booksJson = JSONArray()
        queryBooks().forEach { book ->
            val tracksJson = JSONArray()
            getTracksForBook(book.id).forEach { track ->
                tracksJson.put(
                    JSONObject().apply {
                        put("id", track.id)
                        put("index", track.index)
                        put("title", track.title)
                        put("remoteUriOrFileId", track.remoteUriOrFileId)
                        put("mimeType", track.mimeType)
                        put("sizeBytes", track.sizeBytes)
                        put("durationMs", track.durationMs)
                        put("startOffsetMs", track.startOffsetMs)
                        put("endOffsetMs", track.endOffsetMs)
                        put("isFinished", track.isFinished)
                    }
                )
            }
            booksJson.put(
                JSONObject().apply {
                    put("id", book.id)
                    put("title", book.title)
                    put("author", book.author)
                    put("accountId", book.accountId)
                    put("provider", book.provider.name)
                    put("remoteFolderId", book.remoteFolderId)
                    put("category", book.category.name)
                    put("coverUrl", book.coverUrl)
                    put("totalDurationMs", book.totalDurationMs)
                    put("trackCount", book.trackCount)
                    put("currentTrackIndex", book.currentTrackIndex)
                    put("currentPositionMs", book.currentPositionMs)
                    // Speeds are converted to Double so the numeric double overload of
                    // JSONObject.put is used; importFullBackupJson reads them back with optDouble.
                    put("playbackSpeed", book.playbackSpeed.toDouble())
                    put("isFinished", book.isFinished)
                    put("addedAt", book.addedAt)
                    put("lastPlayedAt", book.lastPlayedAt)
                    put("tracks", tracksJson)
                }
            )
        }
        root.put("books", booksJson)

        val playlistsJson = JSONArray()
        queryPlaylists().forEach { playlist ->
            val itemsJson = JSONArray()
            getPlaylistItems(playlist.id).forEach { item ->
                itemsJson.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("index", item.index)
                        put("title", item.title)
                        put("artistOrSource", item.artistOrSource)
                        put("accountId", item.accountId)
                        put("remoteUri", item.remoteUri)
                        put("mimeType", item.mimeType)
                        put("sizeBytes", item.sizeBytes)
                        put("durationMs", item.durationMs)
                        put("startOffsetMs", item.startOffsetMs)
                        put("endOffsetMs", item.endOffsetMs)
                    }
                )
            }
            playlistsJson.put(
                JSONObject().apply {
                    put("id", playlist.id)
                    put("name", playlist.name)
                    put("category", playlist.category.name)
                    put("currentTrackIndex", playlist.currentTrackIndex)
                    put("currentPositionMs", playlist.currentPositionMs)
                    put("playbackSpeed", playlist.playbackSpeed.toDouble())
                    put("createdAt", playlist.createdAt)
                    put("lastPlayedAt", playlist.lastPlayedAt)
                    put("items", itemsJson)
                }
            )
        }
        root.put("playlists", playlistsJson)

        val bookmarksJson = JSONArray()
        queryBookmarks().forEach { bookmark ->
            bookmarksJson.put(
                JSONObject().apply {
                    put("id", bookmark.id)
                    put("bookId", bookmark.bookId)
                    put("bookTitle", bookmark.bookTitle)
                    put("trackIndex", bookmark.trackIndex)
                    put("trackTitle", bookmark.trackTitle)
                    put("positionMs", bookmark.positionMs)
                    put("note", bookmark.note)
                    put("createdAt", bookmark.createdAt)
                }
            )
        }
        root.put("bookmarks", bookmarksJson)

        val storedSettings = querySettings()
        root.put(
            "settings",
            JSONObject().apply {
                put("rewindSeconds", storedSettings.rewindSeconds)
                put("forwardSeconds", storedSettings.forwardSeconds)
                put("defaultSpeed", storedSettings.defaultSpeed.toDouble())
                put("skipSilence", storedSettings.skipSilence)
                put("voiceBoostDb", storedSettings.voiceBoostDb)
                put("smartRewind", storedSettings.smartRewind)
                put("youtubeResumeEnabled", storedSettings.youtubeResumeEnabled)
                put("savedHaRiLoginUrl", storedSettings.savedHaRiLoginUrl)
                put("savedOAuthClientId", storedSettings.savedOAuthClientId)
                put("savedOAuthClientSecret", storedSettings.savedOAuthClientSecret)
            }
        )
        return root
    }

    /**
     * Restores a backup by feeding each part through the normal writers, so their merge and resume
     * rules apply. It returns a short summary with counts of accounts, books and playlists.
     * Bookmarks are imported but not counted. Missing sections are treated as empty arrays, and
     * entries that are not JSON objects are skipped.
     */
    @Synchronized
    fun importFullBackupJson(root: JSONObject): String {
        // Settings are restored first, so the backup's youtubeResumeEnabled is already in effect
        // when shouldResumeCategory decides what the book and playlist writes below keep.
        root.optJSONObject("settings")?.let { settingsJson ->
            val current = querySettings()
            // Each field falls back to the current stored value when the key is absent, so a
            // partial settings object only changes the keys it contains.
            saveSettings(
                current.copy(
                    rewindSeconds = settingsJson.optInt("rewindSeconds", current.rewindSeconds),
                    forwardSeconds = settingsJson.optInt("forwardSeconds", current.forwardSeconds),
                    defaultSpeed = settingsJson.optDouble("defaultSpeed", current.defaultSpeed.toDouble()).toFloat(),
                    skipSilence = settingsJson.optBoolean("skipSilence", current.skipSilence),
                    voiceBoostDb = settingsJson.optInt("voiceBoostDb", current.voiceBoostDb),
                    smartRewind = settingsJson.optBoolean("smartRewind", current.smartRewind),
                    youtubeResumeEnabled = settingsJson.optBoolean("youtubeResumeEnabled", current.youtubeResumeEnabled),
                    savedHaRiLoginUrl = settingsJson.optString("savedHaRiLoginUrl", current.savedHaRiLoginUrl),
                    savedOAuthClientId = settingsJson.optString("savedOAuthClientId", current.savedOAuthClientId),
                    savedOAuthClientSecret = settingsJson.optString("savedOAuthClientSecret", current.savedOAuthClientSecret)
                )
            )
        }

        var accountsImported = 0
        val accountsJson = root.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until accountsJson.length()) {
            val obj = accountsJson.optJSONObject(i) ?: continue
            val providerName = obj.optString("provider")
            val provider = runCatching { CloudProviderType.valueOf(providerName) }
                .getOrDefault(CloudProviderType.GOOGLE_DRIVE_OAUTH)
            val account = CloudAccount(
                id = obj.optString("id", "acc_${UUID.randomUUID().toString().take(8)}"),
                provider = provider,
                displayName = obj.optString("displayName", "Google Drive"),
                email = obj.optString("email", ""),
                accessToken = obj.optString("accessToken", ""),
                refreshToken = obj.optString("refreshToken", ""),
                tokenExpiryMs = obj.optLong("tokenExpiryMs", 0L),
                clientId = obj.optString("clientId", ""),
                clientSecret = obj.optString("clientSecret", ""),
                apiKey = obj.optString("apiKey", ""),
                baseUrl = obj.optString("baseUrl", ""),
                username = obj.optString("username", ""),
                password = obj.optString("password", ""),
                createdAt = obj.optLong("createdAt", System.currentTimeMillis())
            )
            // Going through upsertAccount means an OAuth account with an email already stored
            // keeps the stored id and fills blank credentials from the stored row.
            upsertAccount(account)
            accountsImported++
        }

        var booksImported = 0
        val booksJson = root.optJSONArray("books") ?: JSONArray()
        for (i in 0 until booksJson.length()) {
            val obj = booksJson.optJSONObject(i) ?: continue
            val bookId = obj.optString("id")
            // Books without an id are skipped and not counted.
            if (bookId.isBlank()) continue

            val categoryStr = obj.optString("category")
            val category = runCatching { MediaCategory.valueOf(categoryStr) }
                .getOrDefault(MediaCategory.AUDIOBOOK)

            val providerName = obj.optString("provider")
            val provider = runCatching { CloudProviderType.valueOf(providerName) }
                .getOrDefault(CloudProviderType.GOOGLE_DRIVE_OAUTH)

            val book = Audiobook(
                id = bookId,
                title = obj.optString("title", ""),
                author = obj.optString("author", ""),
                accountId = obj.optString("accountId", ""),
                provider = provider,
                remoteFolderId = obj.optString("remoteFolderId", ""),
                category = category,
                coverUrl = obj.optString("coverUrl", ""),
                totalDurationMs = obj.optLong("totalDurationMs", 0L),
                trackCount = obj.optInt("trackCount", 0),
                currentTrackIndex = obj.optInt("currentTrackIndex", 0),
                currentPositionMs = obj.optLong("currentPositionMs", 0L),
                playbackSpeed = obj.optDouble("playbackSpeed", 1.0).toFloat(),
                isFinished = obj.optBoolean("isFinished", false),
                addedAt = obj.optLong("addedAt", System.currentTimeMillis()),
                lastPlayedAt = obj.optLong("lastPlayedAt", 0L)
            )

            val tracksJson = obj.optJSONArray("tracks") ?: JSONArray()
            val tracks = mutableListOf<BookTrack>()
            for (j in 0 until tracksJson.length()) {
                val t = tracksJson.optJSONObject(j) ?: continue
                tracks.add(
                    BookTrack(
                        id = t.optString("id", "${bookId}_$j"),
                        bookId = bookId,
                        index = t.optInt("index", j),
                        title = t.optString("title", ""),
                        remoteUriOrFileId = t.optString("remoteUriOrFileId", ""),
                        mimeType = t.optString("mimeType", "audio/mpeg"),
                        sizeBytes = t.optLong("sizeBytes", 0L),
                        durationMs = t.optLong("durationMs", 0L),
                        startOffsetMs = t.optLong("startOffsetMs", 0L),
                        endOffsetMs = t.optLong("endOffsetMs", -1L),
                        isFinished = t.optBoolean("isFinished", false)
                    )
                )
            }
            // For a new book, saveBookWithTracks resets position to track 0 at 0 ms, which is why
            // the backup's progress is written again right after.
            saveBookWithTracks(book, tracks)
            // Progress is reapplied only when it is non-zero. touchLastPlayed is false so
            // lastPlayedAt is not bumped to now, and for non-resumable categories the call writes
            // nothing.
            if (book.currentPositionMs > 0 || book.currentTrackIndex > 0) {
                updatePlaybackProgress(
                    bookId,
                    book.currentTrackIndex,
                    book.currentPositionMs,
                    speed = book.playbackSpeed,
                    touchLastPlayed = false
                )
            }
            booksImported++
        }

        var playlistsImported = 0
        val playlistsJson = root.optJSONArray("playlists") ?: JSONArray()
        for (i in 0 until playlistsJson.length()) {
            val obj = playlistsJson.optJSONObject(i) ?: continue
            val playlistId = obj.optString("id")
            if (playlistId.isBlank()) continue

            val categoryStr = obj.optString("category")
            val category = runCatching { MediaCategory.valueOf(categoryStr) }
                .getOrDefault(MediaCategory.AUDIOBOOK)

            // The playlist row is replaced outright with item_count 0 and not offline;
            // addItemsToPlaylist below raises the count, and an empty item list leaves it at 0.
            val values = ContentValues().apply {
                put("id", playlistId)
                put("name", obj.optString("name", "Playlist"))
                put("category", category.name)
                put("item_count", 0)
                put("current_track_index", obj.optInt("currentTrackIndex", 0))
                put("current_position_ms", obj.optLong("currentPositionMs", 0L))
                put("playback_speed", obj.optDouble("playbackSpeed", 1.0).toFloat())
                put("is_offline", 0)
                put("created_at", obj.optLong("createdAt", System.currentTimeMillis()))
                put("last_played_at", obj.optLong("lastPlayedAt", 0L))
            }
            writableDatabase.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE)

            val db = writableDatabase
            // The old items are deleted first so addItemsToPlaylist starts counting from 0 and the
            // restored list is not appended to the old one.
            db.delete("playlist_items", "playlist_id = ?", arrayOf(playlistId))
            val itemsJson = obj.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<PlaylistTrackItem>()
            for (j in 0 until itemsJson.length()) {
                val item = itemsJson.optJSONObject(j) ?: continue
                items.add(
                    PlaylistTrackItem(
                        id = item.optString("id", "${playlistId}_$j"),
                        playlistId = playlistId,
                        index = item.optInt("index", j),
                        title = item.optString("title", ""),
                        artistOrSource = item.optString("artistOrSource", ""),
                        accountId = item.optString("accountId", ""),
                        remoteUri = item.optString("remoteUri", ""),
                        mimeType = item.optString("mimeType", "audio/mpeg"),
                        sizeBytes = item.optLong("sizeBytes", 0L),
                        durationMs = item.optLong("durationMs", 0L),
                        startOffsetMs = item.optLong("startOffsetMs", 0L),
                        endOffsetMs = item.optLong("endOffsetMs", -1L)
                    )
                )
            }
            // addItemsToPlaylist is also @Synchronized on this instance; the lock is reentrant, so
            // calling it from here does not block.
            addItemsToPlaylist(playlistId, items)
            playlistsImported++
        }

        val bookmarksJson = root.optJSONArray("bookmarks") ?: JSONArray()
        for (i in 0 until bookmarksJson.length()) {
            val obj = bookmarksJson.optJSONObject(i) ?: continue
            // A missing bookmark id gets a fresh random "bm_" id, so such entries are added as new
            // rows on each import.
            addBookmark(
                Bookmark(
                    id = obj.optString("id", "bm_${UUID.randomUUID().toString().take(8)}"),
                    bookId = obj.optString("bookId", ""),
                    bookTitle = obj.optString("bookTitle", ""),
                    trackIndex = obj.optInt("trackIndex", 0),
                    trackTitle = obj.optString("trackTitle", ""),
                    positionMs = obj.optLong("positionMs", 0L),
                    note = obj.optString("note", ""),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                )
            )
        }

        // Reseeding after import restores the two fixed accounts if the backup overwrote or
        // removed them; the flows are then reloaded, and settings are already current from
        // saveSettings.
        ensurePreloadedAccounts()
        _accounts.value = queryAccounts()
        _books.value = queryBooks()
        _playlists.value = queryPlaylists()
        _bookmarks.value = queryBookmarks()
        return buildString {
            append("$accountsImported tài khoản, $booksImported mục Sách/Nhạc/YouTube, $playlistsImported Playlist")
        }
    }

    companion object {
        /**
         * Must match the highest branch in onUpgrade; SQLiteOpenHelper compares it with the
         * version stored in the file to choose onCreate or onUpgrade.
         */
        private const val DATABASE_VERSION = 2

        @Volatile
        private var INSTANCE: AudiobookDatabase? = null

        /**
         * Double-checked locking: the unlocked read returns the existing instance quickly, and the
         * second check inside synchronized stops two threads from each building a helper.
         */
        fun getInstance(context: Context): AudiobookDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AudiobookDatabase(context).also { INSTANCE = it }
            }
        }
    }
}
