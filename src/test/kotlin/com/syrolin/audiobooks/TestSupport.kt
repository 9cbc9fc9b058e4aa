package com.syrolin.audiobooks

import androidx.test.core.app.ApplicationProvider
import com.syrolin.audiobooks.data.AudiobookDatabase

/** The database singleton outlives a Robolectric test; each test starts from a fresh one. */
fun freshDatabase(): AudiobookDatabase {
    AudiobookDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return AudiobookDatabase.getInstance(ApplicationProvider.getApplicationContext())
}
