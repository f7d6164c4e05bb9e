/*
 * Calls a GIF service over HTTP and parses its JSON pages, or streams a chosen GIF into a file.
 * getTrending and search only add their query parameters and hand off to get, which builds the URL
 * and parses the body with Gson. download hands off to call directly. call runs each request on
 * the IO dispatcher with one shared OkHttpClient and wraps the outcome in NetworkResult. HTTP
 * errors and exceptions thrown inside it come back as a Failure rather than a throw.
 */
package com.misaza.lib.gifpicker.data.repository.remote

import com.google.gson.Gson
import com.misaza.lib.gifpicker.data.repository.remote.response.ResponseSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import result.NetworkResult
import java.io.File

/**
 * Trending and search calls of the GIF service (one page is LIMIT results; page n starts at
 * n * LIMIT), and the download of a chosen GIF.
 */
class GifRepository(private val baseUrl: String) {

    /**
     * Page 0 asks for pos 0, and page 3 asks for pos 24, since LIMIT is 8.
     */
    suspend fun getTrending(page: Int): NetworkResult<ResponseSearch> =
        get("trending", mapOf("pos" to (page * LIMIT).toString()))

    suspend fun search(query: String, page: Int): NetworkResult<ResponseSearch> =
        get("search", mapOf("q" to query, "pos" to (page * LIMIT).toString()))

    /**
     * outputStream truncates the file first. If the copy fails midway, the exception becomes a
     * Failure and the file keeps the bytes written so far.
     */
    suspend fun download(url: String, file: File): NetworkResult<File> = call(url) { body ->
        file.outputStream().use { body.byteStream().copyTo(it) }
        file
    }

    private suspend fun get(endpoint: String, params: Map<String, String>): NetworkResult<ResponseSearch> {
        // baseUrl and endpoint are joined with no separator, so baseUrl needs its trailing slash.
        // toHttpUrl throws on a malformed result, and it runs before call's try block, so that
        // throw reaches the caller.
        val url = (baseUrl + endpoint).toHttpUrl().newBuilder().addQueryParameter("limit", LIMIT.toString())
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        // The parse runs inside call, so malformed JSON ends as a Failure. The charStream is read
        // while the response is still open.
        return call(url.build().toString()) { Gson().fromJson(it.charStream(), ResponseSearch::class.java) }
    }

    /**
     * execute blocks, hence the IO dispatcher. use closes the response, and its body with it, once
     * read returns, so read must be done with the body by then.
     */
    private suspend fun <T> call(url: String, read: (okhttp3.ResponseBody) -> T): NetworkResult<T> =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    // A non-2xx status becomes a Failure carrying that code, and the body is not
                    // read.
                    if (it.isSuccessful) NetworkResult.Success(read(it.body)) else NetworkResult.Failure(it.code)
                }
            } catch (e: Exception) {
                // Covers network errors and anything read throws, such as a parse or file error.
                NetworkResult.Failure(e)
            }
        }

    companion object {
        const val LIMIT = 8
        /**
         * One client is shared by every instance, so all instances share its connection pool and
         * threads.
         */
        private val client = OkHttpClient()
    }
}
