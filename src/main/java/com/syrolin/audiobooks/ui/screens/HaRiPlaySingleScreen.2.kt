package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.MediaPlaylist
import com.syrolin.audiobooks.model.YouTubeSearchItem

private const val TAB_BOOKMARKS = "bookmarks"

private const val TAB_LIBRARY = "library"

private const val TAB_OFFLINE = "offline"

private const val TAB_PLAYLISTS = "playlists"

/**
 * This value is also written as a literal by the search handlers, so the two must change together.
 */
private const val TAB_YOUTUBE = "yt_search"

/**
 * component1() on a MutableState reads its current value, the same as .value.
 */
internal fun getCategoryFilter(
    categoryFilter: MutableState<String>,
): String = categoryFilter.component1()

internal fun getBookFilterText(
    bookFilterText: MutableState<String>,
): String = bookFilterText.component1()

internal fun getSocialSearchText(
    socialSearchText: MutableState<String>,
): String = socialSearchText.component1()

private fun getNewPlaylistName(
    newPlaylistName: MutableState<String>,
): String = newPlaylistName.component1()

private fun getShowAddSourcePanel(
    showAddSourcePanel: MutableState<Boolean>,
): Boolean = showAddSourcePanel.component1()

internal fun setShowAddSourcePanel(
    showAddSourcePanel: MutableState<Boolean>,
    value: Boolean,
) {
    showAddSourcePanel.value = value
}

private fun getCloudBrowseTarget(
    cloudBrowseTarget: MutableState<Int?>,
): Int? = cloudBrowseTarget.component1()

private fun getMainAddSourcePanelPreventDismiss(
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
): Boolean = mainAddSourcePanelPreventDismiss.component1()

private fun setMainAddSourcePanelPreventDismiss(
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    mainAddSourcePanelPreventDismiss.value = value
}

private fun getYtPlaylistPanelPreventDismiss(
    ytPlaylistPanelPreventDismiss: MutableState<Boolean>,
): Boolean = ytPlaylistPanelPreventDismiss.component1()

internal fun setYtPlaylistPanelPreventDismiss(
    ytPlaylistPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    ytPlaylistPanelPreventDismiss.value = value
}

private fun getLocalFolderPanelPreventDismiss(
    localFolderPanelPreventDismiss: MutableState<Boolean>,
): Boolean = localFolderPanelPreventDismiss.component1()

private fun setLocalFolderPanelPreventDismiss(
    localFolderPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    localFolderPanelPreventDismiss.value = value
}

private fun getCloudLinkPanelPreventDismiss(
    cloudLinkPanelPreventDismiss: MutableState<Boolean>,
): Boolean = cloudLinkPanelPreventDismiss.component1()

private fun setCloudLinkPanelPreventDismiss(
    cloudLinkPanelPreventDismiss: MutableState<Boolean>,
    value: Boolean,
) {
    cloudLinkPanelPreventDismiss.value = value
}

internal fun getContentViewBook(
    contentViewBook: MutableState<Audiobook?>,
): Audiobook? = contentViewBook.component1()

internal fun getCloudPickerFile(
    cloudPickerFile: MutableState<DriveItem?>,
): DriveItem? = cloudPickerFile.component1()

internal fun getCloudOpenActionPick(
    cloudOpenActionPick: MutableState<String>,
): String = cloudOpenActionPick.component1()

private fun getAddSelectionPlaylistBound(
    addSelectionPlaylistBound: MutableState<MediaPlaylist?>,
): MediaPlaylist? = addSelectionPlaylistBound.component1()

private fun onPickYouTubeUrlClicked(
    onPickYouTubeUrl: () -> Unit,
    mainAddSourcePanelPreventDismiss: MutableState<Boolean>,
) {
    // The flag is set before the callback runs, so it is already true for anything the callback
    // does synchronously.
    setMainAddSourcePanelPreventDismiss(mainAddSourcePanelPreventDismiss, true)
    onPickYouTubeUrl.invoke()
}

private fun onOfflineOnlyToggled(
    onOfflineOnlyChange: (Boolean) -> Unit,
    settings: AppSettings,
) {
    // The setting flips by passing the opposite of the current mode.
    onOfflineOnlyChange.invoke(
        !settings.offlineOnlyMode,
    )
}

private fun onSocialSearchImeAction(
    onYouTubeSearch: (String) -> Unit,
    categoryFilter: MutableState<String>,
    socialSearchText: MutableState<String>,
    keyboardActionScope: KeyboardActionScope,
) {
    // This literal must stay equal to TAB_YOUTUBE, or the content list will not show the results.
    setCategoryFilter(categoryFilter, "yt_search")
    onYouTubeSearch.invoke(
        getSocialSearchText(socialSearchText),
    )
}

private fun onSocialSearchSubmit(
    onQuickPlay: (String, Boolean, Boolean?, Any?) -> Unit,
    onYouTubeSearch: (String) -> Unit,
    socialSearchText: MutableState<String>,
    categoryFilter: MutableState<String>,
) {
    // Text is trimmed first, so surrounding spaces neither block the link check nor reach the
    // search.
    val raw = getSocialSearchText(socialSearchText).trim()
    // Links are played directly; any other text runs a YouTube search.
    if (raw.startsWith("http://") || raw.startsWith("https://") || raw.contains("youtu.be/")) {
        // A "youtu.be/" link counts as a link even without a scheme.
        onQuickPlay.invoke(
            raw,
            true,
            false,
            null,
        )
    } else {
        // The filter switches to the YouTube tab before the search starts, so the list is already
        // on that tab when results or loading state arrive.
        setCategoryFilter(categoryFilter, "yt_search")
        onYouTubeSearch.invoke(raw)
    }
}

private fun onCloudQuickActionSelected(
    onCloudQuickAction: (String, String) -> Unit,
    acc: CloudAccount,
    action: String,
) {
    onCloudQuickAction.invoke(
        acc.id,
        action,
    )
}

private fun onAddPlaylistClicked(
    onAddPlaylist: (String) -> Unit,
    newPlaylistName: MutableState<String>,
) {
    onAddPlaylist.invoke(
        getNewPlaylistName(newPlaylistName),
    )
}

private fun buildTypeFilterRow(
    showYouTubeTab: Boolean,
    showBookmarksTab: Boolean,
    settings: AppSettings,
    onOfflineOnlyChange: (Boolean) -> Unit,
    socialTypeFilter: MutableState<String>,
    recentActivity: List<DriveItem>,
    category: MediaCategory,
    filteredAudiobooks: List<Audiobook>,
    playlists: List<MediaPlaylist>,
    bookmarks: List<Bookmark>,
    rowScope: LazyListScope,
) {
    // Items are emitted in row order. The header and recent tabs lead the row and exist only while
    // the YouTube tab is shown.
    if (showYouTubeTab) {
        rowScope.item { playlistHeaderItem(settings, onOfflineOnlyChange) }
        rowScope.item { recentItem(socialTypeFilter, recentActivity) }
    }
    rowScope.item { categoryItem(socialTypeFilter, category, filteredAudiobooks) }
    rowScope.item { playlistsTabItem(socialTypeFilter, playlists) }
    rowScope.item { offlineTabItem(socialTypeFilter) }
    if (showBookmarksTab) {
        rowScope.item { bookmarksTabItem(socialTypeFilter, bookmarks) }
    }
}

private fun buildContentList(
    showYouTubeTab: Boolean,
    isTabContentLoading: Boolean,
    mainError: String?,
    youTubeResults: List<YouTubeSearchItem>,
    isAudiobookMode: Boolean,
    resumeBook: Audiobook?,
    showTabQuickActions: Boolean,
    filteredAudiobooks: List<Audiobook>,
    playlists: List<MediaPlaylist>,
    bookmarks: List<Bookmark>,
    categoryFilter: MutableState<String>,
    onYouTubeSearch: (String) -> Unit,
    socialSearchText: MutableState<String>,
    onQuickPlay: (String, Boolean, Boolean?, Any?) -> Unit,
    youTubeResultState: MutableState<*>,
    bookFilterText: MutableState<String>,
    resumePosMs: Long,
    onResume: (Audiobook) -> Unit,
    onMusicQuickPlayNow: (Boolean) -> Unit,
    onCloudQuickAction: (String, String) -> Unit,
    onOpenAddSource: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    contentViewSummary: Map<String, Any?>,
    onHideAudiobook: (Audiobook) -> Unit,
    onToggleLike: (Audiobook) -> Unit,
    onRate: (Audiobook) -> Unit,
    onSetGenre: (Audiobook) -> Unit,
    contentViewBook: MutableState<Audiobook?>,
    category: MediaCategory,
    newPlaylistName: MutableState<String>,
    onAddPlaylist: (String, String) -> Unit,
    onDeletePlaylist: (MediaPlaylist) -> Unit,
    onSetOfflineOnly: (MediaPlaylist) -> Unit,
    onMarkWatched: (MediaPlaylist) -> Unit,
    addSelectionPlaylistBound: MutableState<MediaPlaylist?>,
    onRenameBookmark: (Bookmark) -> Unit,
    onDeleteBookmark: (Bookmark) -> Unit,
    listScope: LazyListScope,
) {
    // The YouTube branch needs both the visible tab and the filter. With the tab hidden,
    // "yt_search" falls into the next branch and emits no items, as does any filter value other
    // than the five tab ids.
    if (showYouTubeTab && getCategoryFilter(categoryFilter) == TAB_YOUTUBE) {
        // YouTube search results
        if (isTabContentLoading) {
            listScope.item { youTubeLoading() }
        } else if (mainError != null) {
            listScope.item { searchFallback(mainError) }
        } else if (youTubeResults.isEmpty()) {
            listScope.item { searchEmpty(filteredAudiobooks, categoryFilter, onYouTubeSearch, socialSearchText) }
        } else {
            // Lazy list keys must be unique, so two results with the same URL would make Compose
            // throw. The same holds for the ids used as keys below.
            listScope.items(youTubeResults, key = { it.url }) { result ->
                youTubeResultItem(result, onQuickPlay, youTubeResultState)
            }
        }
    } else if (getCategoryFilter(categoryFilter) != TAB_LIBRARY && getCategoryFilter(categoryFilter) != TAB_OFFLINE) {
        if (getCategoryFilter(categoryFilter) == TAB_PLAYLISTS) {
            if (playlists.isEmpty()) {
                listScope.item { playlistsEmpty(resumePosMs, category, showYouTubeTab, newPlaylistName) }
            } else {
                listScope.items(playlists, key = { it.id }) { playlist ->
                    playlistItem(playlist, resumePosMs, isAudiobookMode, contentViewSummary, onAddPlaylist, onDeletePlaylist, onSetOfflineOnly, onMarkWatched, addSelectionPlaylistBound)
                }
            }
        } else if (getCategoryFilter(categoryFilter) == TAB_BOOKMARKS) {
            if (bookmarks.isEmpty()) {
                listScope.item { bookmarksEmpty() }
            } else {
                listScope.items(bookmarks, key = { it.id }) { bookmark ->
                    bookmarkItem(bookmark, onRenameBookmark, onDeleteBookmark, resumePosMs)
                }
            }
        }
    } else {
        // The resume hero and the quick actions are exclusive, and the hero wins. Both appear only
        // while the filter text is blank, so typing a filter hides them.
        if (isAudiobookMode && resumeBook != null && getBookFilterText(bookFilterText).isBlank()) {
            // The key carries the book id, so a different resume book gets a new item instead of
            // reusing the old one's state.
            listScope.item(key = "resume_hero_" + resumeBook.id) { resumeHero(resumeBook, resumePosMs, onResume) }
        } else if (showTabQuickActions && filteredAudiobooks.isNotEmpty() && getBookFilterText(bookFilterText).isBlank()) {
            listScope.item(key = "music_quick_actions") { quickActions(onMusicQuickPlayNow) }
        }
        // The hero does not need any books to match, so it can appear above the empty state. The
        // quick actions cannot, because they need a non-empty list.
        if (filteredAudiobooks.isEmpty()) {
            listScope.item { audiobookEmpty(showYouTubeTab, categoryFilter, onYouTubeSearch, showTabQuickActions, onCloudQuickAction, onOpenAddSource, socialSearchText, showAddSourcePanel) }
        } else {
            listScope.items(filteredAudiobooks, key = { it.id }) { audiobook ->
                audiobookItem(audiobook, resumePosMs, isAudiobookMode, contentViewSummary, onResume, onHideAudiobook, onToggleLike, onRate, onSetGenre, contentViewBook)
            }
        }
    }
}

private fun onAssignSelectionConfirmed(
    onAssignSelectionToCategory: (List<DriveItem>, () -> Unit) -> Unit,
    cloudBrowseTarget: MutableState<Int?>,
    selection: List<DriveItem>,
) {
    onAssignSelectionToCategory.invoke(
        selection,
    ) {
        // The browse target is cleared only when the callback calls this completion, so it stays
        // set if that never happens.
        setCloudBrowseTarget(cloudBrowseTarget, null)
    }
}

private fun onPickAndroidSafFolderClicked(
    onPickAndroidSafFolder: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    cloudBrowseTarget: MutableState<Int?>,
) {
    // The panel closes before the picker opens. The browse target is set only after the picker
    // call returns.
    setShowAddSourcePanel(showAddSourcePanel, false)
    onPickAndroidSafFolder.invoke()
    setCloudBrowseTarget(cloudBrowseTarget, 1)
}

private fun onPickLocalFolderClicked(
    onPickLocalFolderForAudiobooks: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onPickLocalFolderForAudiobooks.invoke()
}

private fun onAddYouTubePlaylistSubmitted(
    onAddYouTubePlaylist: (String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    raw: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddYouTubePlaylist.invoke(raw)
}

private fun onAddClientCredentialsSubmitted(
    onAddClientAccount: (String, String, String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    clientId: String,
    clientSecret: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddClientAccount.invoke(
        clientId,
        clientSecret,
        "",
    )
}

private fun onAddCloudLinkSubmitted(
    onAddCloudLink: (String, String, String) -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
    link: String,
    key: String,
    title: String,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddCloudLink.invoke(
        link,
        key,
        title,
    )
}

private fun onAddDemoAccountClicked(
    onAddDemoAccount: () -> Unit,
    showAddSourcePanel: MutableState<Boolean>,
) {
    setShowAddSourcePanel(showAddSourcePanel, false)
    onAddDemoAccount.invoke()
}
