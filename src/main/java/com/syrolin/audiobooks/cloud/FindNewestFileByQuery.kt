/*
 * Finds the most recently modified Drive file that matches a caller-supplied query, using an
 * authorized GET through the client. The top result becomes a DriveItem, or the function returns
 * null when nothing matches.
 */
package com.syrolin.audiobooks.cloud

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.DriveItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl

/** Tim file moi nhat theo truy van Drive */
    internal suspend fun findNewestFile(driveQuery: String, client: GoogleDriveClient, account: CloudAccount): DriveItem? = withContext(Dispatchers.IO) {
        // The caller's query gets " and trashed = false" appended, so "name = 'x'" becomes "name =
        // 'x' and trashed = false". Results are sorted newest-first and include shared drives.
        val listUrl = "https://www.googleapis.com/drive/v3/files".toHttpUrl().newBuilder()
            .addQueryParameter("q", "$driveQuery and trashed = false").addQueryParameter("orderBy", "modifiedTime desc")
            .addQueryParameter("pageSize", "5").addQueryParameter("supportsAllDrives", "true").addQueryParameter("includeItemsFromAllDrives", "true")
            .addQueryParameter("fields", "files(id,name,mimeType,size,modifiedTime)").build().toString()
        val json = client.executeDriveGetJson(account, listUrl)
        // Returns null when the response has no files array or the array is empty.
        val arr = json.optJSONArray("files") ?: return@withContext null
        if (arr.length() == 0) return@withContext null
        // Drive returns size as a string. A missing or non-numeric size becomes 0.
        arr.getJSONObject(0).run { DriveItem(id = getString("id"), name = optString("name", ""), mimeType = optString("mimeType", ""), sizeBytes = optString("size", "0").toLongOrNull() ?: 0L, modifiedTime = optString("modifiedTime", "")) }
    }
