/*
 * Checks the main screen at 411dp width: the texts shown at startup, category switching, the
 * Hybrid pill's offline-only mode, the compact settings panel, and text search across the library
 * tabs. Books are saved straight into the view model's database. The UI is then driven by visible
 * text, and the view model's settings and category flows are checked alongside the screen.
 */
package com.syrolin.audiobooks.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syrolin.audiobooks.Host
import com.syrolin.audiobooks.MainActivity
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.BookTrack
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule(order = 0) val host = Host()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.viewModel

    /**
     * Saves a book with one Google Drive track; offline only sets the flag, and no file is
     * written.
     */
    private fun addBook(id: String, title: String, category: MediaCategory, offline: Boolean = false) {
        vm.db.saveBookWithTracks(
            Audiobook(id, title, "Author", "acc", CloudProviderType.GOOGLE_DRIVE_OAUTH, "root", category = category, isOfflineAvailable = offline),
            listOf(BookTrack("$id-0", id, 0, "$title 1", "gdrive://acc/f-$id"))
        )
    }

    @Test
    fun startsOnTheMainScreenInTheDarkTheme() {
        compose.waitForIdle()
        val texts = screenTexts(compose)
        // Each expected text is also its assertion's failure message.
        listOf("HaRiPLAY", "Books", "Music", "YouTube", "Hybrid", "reader.one@example.com", "reader.two@example.com")
            .forEach { assertTrue(it, it in texts) }
        // A message the view model emits must reach the screen within 5 seconds.
        vm.emitMessage("Xin chào")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Xin chào").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun categorySwitchFollowsTheList() {
        addBook("b1", "Dune", MediaCategory.AUDIOBOOK)
        addBook("m1", "Blue Song", MediaCategory.MUSIC)
        compose.onNodeWithText("Dune").assertExists()
        compose.onNodeWithText("Music").performClick()
        // Waits for the search hint to change, which shows that the music list is up; after that
        // only the music book is listed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Search music").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(MediaCategory.MUSIC, vm.activeCategory.value)
        compose.onNodeWithText("Blue Song").assertExists()
        compose.onAllNodesWithText("Dune").assertCountEquals(0)
        compose.onNodeWithText("Search music").assertExists()
    }

    @Test
    fun offlinePillShowsOnlyOfflineItems() {
        addBook("b1", "Cloud Book", MediaCategory.AUDIOBOOK)
        addBook("b2", "Saved Book", MediaCategory.AUDIOBOOK, offline = true)
        compose.onNodeWithText("Hybrid").performClick()
        // Once offline-only mode is on, the pill no longer reads Hybrid, so the wait checks for
        // both.
        compose.waitUntil(5_000) { vm.settings.value.offlineOnlyMode && compose.onAllNodesWithText("Hybrid").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Saved Book").assertExists()
        compose.onAllNodesWithText("Cloud Book").assertCountEquals(0)
    }

    @Test
    fun compactSettingsSetSkipIntervalAndClearTheCache() {
        // Falls back to the internal files folder when getExternalFilesDir returns null.
        val root = compose.activity.getExternalFilesDir("offline_books") ?: File(compose.activity.filesDir, "offline_books")
        val cached = File(root, "b1/0.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        addBook("b1", "Dune", MediaCategory.AUDIOBOOK, offline = true)
        compose.onNodeWithText("⚙").performClick()
        // The cache line matches the 2,048 bytes written above.
        compose.onNodeWithText("Cache: 2048 bytes").assertExists()
        compose.onNodeWithText("30s").performClick()
        // A single 30s choice sets both the rewind and the forward interval.
        compose.waitUntil(5_000) { vm.settings.value.rewindSeconds == 30 }
        assertEquals(30, vm.settings.value.forwardSeconds)
        compose.onNodeWithText("Clear cache").performClick()
        compose.waitUntil(5_000) { !cached.exists() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Đã xóa bộ nhớ đệm Offline.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun filterByTextAndSwitchTabs() {
        addBook("b1", "Dune", MediaCategory.AUDIOBOOK)
        addBook("b2", "Emma", MediaCategory.AUDIOBOOK, offline = true)
        addBook("y1", "Talk", MediaCategory.YOUTUBE)
        // "emm" matches Emma as a substring, ignoring case, and hides Dune; the All tab's count
        // follows the filter.
        compose.onNodeWithText("Search audiobooks").performTextInput("emm")
        compose.onNodeWithText("Emma").assertExists()
        compose.onAllNodesWithText("Dune").assertCountEquals(0)
        compose.onNodeWithText("All 1").assertExists()
        // Emma is offline, so the filter still shows her book under the Offline tab.
        compose.onNodeWithText("Offline").performClick()
        compose.onNodeWithText("Emma").assertExists()
        // the hidden library query does not filter YouTube
        compose.onNodeWithText("YouTube").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Talk").fetchSemanticsNodes().isNotEmpty() }
    }
}
