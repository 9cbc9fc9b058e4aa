package com.syrolin.audiobooks.cloud

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Applies the JVM system property `hariplay.origins`, a comma list of `https://host=http://127.0.0.1:PORT`
 * pairs: a request to a listed origin is sent to the mapped origin with the same path and query, and
 * with the original host in its Host header. When the property is unset, requests pass unchanged.
 */
object OriginOverrides : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val target = System.getProperty("hariplay.origins").orEmpty().split(',')
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { pair ->
                val origin = pair.first().toHttpUrlOrNull()
                pair.size == 2 && origin != null &&
                    origin.scheme == url.scheme && origin.host == url.host && origin.port == url.port
            }
            ?.get(1)?.toHttpUrlOrNull()
            ?: return chain.proceed(request)
        val rewritten = url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(rewritten).header("Host", url.host).build())
    }
}
