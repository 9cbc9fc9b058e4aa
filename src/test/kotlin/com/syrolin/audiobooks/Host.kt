package com.syrolin.audiobooks

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.syrolin.audiobooks.cloud.OriginOverrides
import com.syrolin.audiobooks.player.AudiobookPlaybackService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File
import java.nio.file.Files

/**
 * What the phone and its user do around the app, done here for Robolectric (DESIGN.md, "The app's
 * start and its host"): the stand-ins for the outside servers, the playback service bound for the
 * app's MediaController, answers to the system pickers, and the browser for Google sign-in.
 * Order it before the compose rule: `@get:Rule(order = 0) val host = Host()`.
 */
class Host : ExternalResource() {
    val root: File = Files.createTempDirectory("hariplay-host").toFile()
    lateinit var server: StandInServer
    lateinit var service: AudiobookPlaybackService
    private lateinit var serviceController: ServiceController<AudiobookPlaybackService>
    private val processes = mutableListOf<Process>()

    public override fun before() {
        // AndroidViewModelFactory caches the first test's Application; each test's view model needs its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        freshDatabase()
        server = StandInServer(root)
        System.setProperty("hariplay.origins", server.origins())
        service = bindPlaybackService()
    }

    public override fun after() {
        serviceController.destroy()
        processes.forEach { it.destroy() }
        server.close()
        System.clearProperty("hariplay.origins")
        root.deleteRecursively()
    }

    fun file(path: String): File = File(root, path).apply { parentFile?.mkdirs() }

    /** Binds the real service for the bind intent a Media3 MediaController sends. */
    private fun bindPlaybackService(): AudiobookPlaybackService {
        val app = ApplicationProvider.getApplicationContext<Application>()
        serviceController = Robolectric.buildService(AudiobookPlaybackService::class.java).create()
        val service = serviceController.get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
            .setClassName(app.packageName, AudiobookPlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, AudiobookPlaybackService::class.java), service.onBind(intent)
        )
        return service
    }

    /** Answers the picker the activity launched last; null cancels it. */
    fun answerPicker(activity: Activity, result: Intent?): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        return started.intent
    }

    /** The browser: opens the URL the app started and follows redirects, down to the app's loopback callback. */
    fun browse(url: String): Int {
        val client = OkHttpClient.Builder().addInterceptor(OriginOverrides).build()
        return client.newCall(Request.Builder().url(url).build()).execute().use { it.code }
    }

    /** Debian's rclone as the WebDAV server over [dir]; returns its base URL. */
    fun startWebDav(dir: File, user: String, pass: String): String {
        val (process, url) = com.syrolin.audiobooks.startWebDav(dir, user, pass)
        processes += process
        return url
    }

    /** Lets the main looper and the app's IO work run until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
