package com.a2t.gamedownloader

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A MockWebServer that answers each request with [route]; its URL without the trailing slash. */
fun backend(route: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    // The dispatcher is set before start, so every request goes through route.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = route(request)
    }
    start()
}

/**
 * The trailing slash is trimmed so callers can append "/api/..." without doubling it.
 */
val MockWebServer.baseUrl: String get() = url("/").toString().trimEnd('/')

fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

/**
 * Missing dates stay empty strings, and file_size is always 1000.
 */
fun appJson(id: Int, title: String, titleId: String = "", updatedAt: String = "", createdAt: String = "") =
    """{"id":$id,"title":"$title","file_name":"g$id.xci","title_id":"$titleId","file_size":1000,""" +
        """"updated_at":"$updatedAt","created_at":"$createdAt"}"""

/** Runs the main looper until [cond] holds, for code on viewModelScope outside a compose rule. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        // This fails with "timed out" once the deadline passes.
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Runs tasks queued on the main looper, where viewModelScope work waits under Robolectric.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
