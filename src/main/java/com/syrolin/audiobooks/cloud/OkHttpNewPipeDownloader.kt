/*
 * Lets the NewPipe extractor make its HTTP requests through a shared OkHttpClient. execute
 * converts each extractor Request into an OkHttp request and runs it synchronously. It then wraps
 * the status, headers, body text and final URL in an extractor Response.
 */
package com.syrolin.audiobooks.cloud

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

internal class OkHttpNewPipeDownloader(
    private val client: OkHttpClient
) : Downloader() {

    @Throws(IOException::class, ReCaptchaException::class)
    override fun execute(request: Request): Response {
        val method = request.httpMethod()
        val url = request.url()
        val headers = request.headers()
        val data = request.dataToSend()

        // OkHttp rejects a POST without a body, so a POST with no data gets an empty JSON body.
        val body = when {
            data != null -> data.toRequestBody()
            method.equals("POST", ignoreCase = true) -> ByteArray(0).toRequestBody(
                "application/json".toMediaTypeOrNull()
            )
            else -> null
        }

        val builder = okhttp3.Request.Builder()
            .url(url)
            .method(method, body)

        // A desktop browser User-Agent is added only when none was supplied; every supplied header
        // value is kept, repeats included.
        var hasUserAgent = false
        for ((name, values) in headers) {
            if (name.equals("User-Agent", ignoreCase = true)) hasUserAgent = true
            values.forEach { value -> builder.addHeader(name, value) }
        }
        if (!hasUserAgent) {
            builder.header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            )
        }

        client.newCall(builder.build()).execute().use { response ->
            if (response.code == 429) {
                throw ReCaptchaException("YouTube rate limit (429)", url)
            }
            val responseBody = response.body?.string().orEmpty()
            // Repeated header names are grouped in arrival order under one key.
            val responseHeaders = mutableMapOf<String, MutableList<String>>()
            for (i in 0 until response.headers.size) {
                val name = response.headers.name(i)
                val value = response.headers.value(i)
                responseHeaders.getOrPut(name) { mutableListOf() }.add(value)
            }
            // The last argument is the URL after any redirects, which may differ from the one
            // requested.
            return Response(
                response.code,
                response.message,
                responseHeaders,
                responseBody,
                response.request.url.toString()
            )
        }
    }
}
