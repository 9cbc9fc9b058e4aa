package com.syrolin.audiobooks.player

import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.MediaCategory
import kotlinx.coroutines.CancellationException

/** Dán link Google Drive: thêm thư mục hoặc file từ link vào danh mục đã chọn. */
internal suspend fun AudiobookViewModel.importSharedDriveLink(
    rawLinkOrId: String,
    apiKey: String,
    customTitle: String,
    effectiveCategory: MediaCategory
) {
    // A blank id means the link could not be parsed, so stop before any account is looked up or
    // created.
    val fileId = AudioFileUtils.extractDriveId(rawLinkOrId)
    if (fileId.isBlank()) {
        emitMessage("Link Google Drive không hợp lệ.")
        return
    }

    // Chỉ dùng tài khoản GDrive OAuth còn accessToken hoặc refreshToken.
    //
    // Thứ tự ưu tiên: 1) tài khoản đang chọn ở explorer (selectedAccountId); 2) tài khoản
    // GDrive OAuth đầu tiên còn dùng được; 3) không có → tạo tài khoản GDrive Shared bằng API Key.
    var acct: CloudAccount? = db.getAccount(_explorer.value.selectedAccountId)
        ?.takeIf {
            // An OAuth account needs at least one token to be usable, so an account without either
            // token is skipped here.
            it.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                (it.accessToken.isNotBlank() || it.refreshToken.isNotBlank())
        }
    if (acct == null) {
        acct = accounts.value.firstOrNull { acc ->
            acc.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH &&
                (acc.accessToken.isNotBlank() || acc.refreshToken.isNotBlank())
        }
    }

    if (acct == null) {
        if (apiKey.isNotBlank()) {
            // The id holds the whole fileId, so each shared link keeps its own account.
            val sharedId = "gdshared_$fileId"
            acct = db.upsertAccount(
                CloudAccount(
                    id = sharedId,
                    provider = CloudProviderType.GOOGLE_DRIVE_SHARED,
                    displayName = customTitle.ifBlank { "GDrive Shared" },
                    apiKey = apiKey.trim()
                )
            )
        } else {
            emitMessage("Chưa có tài khoản GDrive OAuth — cần nhập thêm Google Drive API Key hoặc dùng nút 'Mở App GDrive'.")
            return
        }
    }

    try {
        // The metadata decides between the folder and single-file paths; any exception from here
        // on but a cancellation is caught below and shown as a message.
        val item = driveClient.getFileMetadata(acct, fileId)
            ?: throw IllegalStateException("Không tìm thấy file hoặc thư mục ($fileId).")
        if (item.isFolder) {
            // The custom title applies only to the imported collection; the subfolder scan below
            // uses the folder's own name.
            val folderTitle = customTitle.ifBlank { item.name }
            val importedBook = driveClient.importFolderAsCollection(
                acct, fileId, folderTitle, effectiveCategory
            )
            if (importedBook != null) {
                emitMessage("Đã thêm \"${importedBook.title}\" vào ${effectiveCategory.name}!")
            } else {
                // A null result means the folder was not imported as one collection, so its
                // subfolders are scanned instead; the count may be zero.
                val count = driveClient.scanLibrarySubfolders(acct, fileId, item.name, effectiveCategory)
                emitMessage("Đã quét và thêm $count mục vào ${effectiveCategory.name}!")
            }
        } else {
            val importedBook = driveClient.importSingleFileAsCollection(acct, item, effectiveCategory)
                ?: throw IllegalStateException("Không lưu được \"${item.name}\".")
            emitMessage("Đã thêm \"${importedBook.title}\" vào ${effectiveCategory.name}!")
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        emitMessage("Không đọc được link Google Drive: ${e.message}")
    }
}
