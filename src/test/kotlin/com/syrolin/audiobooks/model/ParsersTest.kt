/*
 * Tests the parsers in the model package. CredentialConfigParser reads a Google client JSON and
 * rclone config text. AudioFileUtils provides natural name ordering, audio file detection from
 * name and MIME type, and Drive id extraction from the link shapes listed.
 */
package com.syrolin.audiobooks.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    @Test
    fun googleClientJsonGivesOneConfig() {
        val c = CredentialConfigParser.parse("""{"installed":{"client_id":"cid","client_secret":"sec"},"project_id":"proj"}""")
        // The two empty fields take no value from this JSON.
        assertEquals(ParsedCredentialConfig("proj", "cid", "sec", "", ""), c)
    }

    @Test
    fun rcloneSectionsKeepDriveOnesWithJsonTokens() {
        // Only the two drive sections are returned, in file order, and the webdav section is
        // dropped. A JSON token yields both access and refresh tokens, and a plain refresh_token
        // line is read as well.
        val text = """
            [books]
            type = drive
            client_id = cid
            token = {"access_token":"at","refresh_token":"rt","expiry":"2030"}
            [nas]
            type = webdav
            url = http://x
            [music]
            type = drive
            refresh_token = rt2
        """.trimIndent()
        val all = CredentialConfigParser.parseAll(text)
        assertEquals(listOf("books", "music"), all.map { it.remoteName })
        assertEquals("at", all[0].accessToken)
        assertEquals("rt", all[0].refreshToken)
        assertEquals("rt2", all[1].refreshToken)
    }

    @Test
    fun naturalOrderAudioDetectionAndDriveIds() {
        val names = listOf("10. End.mp3", "2. Two.mp3", "1. One.mp3", "Chapter 02.mp3", "chapter 1.mp3")
        // Numbers compare by value, so 2 comes before 10. "chapter 1" comes before "Chapter 02"
        // although it is lower case, so case does not decide the order.
        assertEquals(
            listOf("1. One.mp3", "2. Two.mp3", "10. End.mp3", "chapter 1.mp3", "Chapter 02.mp3"),
            names.sortedWith(AudioFileUtils.naturalStringComparator)
        )
        assertTrue(AudioFileUtils.isAudioFile("a.m4b"))
        // For .mp4 the MIME type decides: audio/mp4 is audio and video/mp4 is not.
        assertTrue(AudioFileUtils.isAudioFile("talk.mp4", "audio/mp4"))
        assertFalse(AudioFileUtils.isAudioFile("clip.mp4", "video/mp4"))
        assertFalse(AudioFileUtils.isAudioFile("cover.jpg"))
        val id = "1AbCdEfGhIjKlMnOp"
        listOf(
            id,
            "https://drive.google.com/drive/folders/$id?usp=sharing",
            "https://drive.google.com/drive/u/1/folders/$id",
            "https://drive.google.com/file/d/$id/view",
            "https://drive.google.com/open?id=$id"
        ).forEach { assertEquals(it, id, AudioFileUtils.extractDriveId(it)) }
    }
}
