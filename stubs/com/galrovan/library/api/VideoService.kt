// Stand-in for the oEmbed lookup service of a video library (not served): asks the video host's oEmbed endpoint about a link.
package com.galrovan.library.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.galrovan.library.utils.oembedEndpoint
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class VideoService private constructor(
    private val client: OkHttpClient,
    private val cacheEnabled: Boolean,
    private val logEnabled: Boolean
) {
    private val cache = HashMap<String, VideoPreviewModel>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Answers on the main thread; a link no host knows, or a failed lookup, gives an error model. */
    fun loadVideoPreview(url: String, callback: (VideoPreviewModel) -> Unit) {
        synchronized(cache) { cache[url] }?.let { return callback(it) }
        val endpoint = (endpointOverride ?: url.oembedEndpoint())?.let { HttpUrl.parse(it) }
        if (endpoint == null) {
            callback(VideoPreviewModel.error(VideoPreviewModel.NOT_FOUND, url))
            return
        }
        val request = Request.Builder()
            .url(endpoint.newBuilder().addQueryParameter("url", url).addQueryParameter("format", "json").build())
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (logEnabled) Log.d("VideoService", "oEmbed lookup failed for $url", e)
                mainHandler.post { callback(VideoPreviewModel.error(VideoPreviewModel.NOT_FOUND, url)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val model = response.use {
                    val body = it.body()?.string()
                    if (!it.isSuccessful || body == null) {
                        VideoPreviewModel.error(VideoPreviewModel.NOT_FOUND, url)
                    } else {
                        val json = JSONObject(body)
                        VideoPreviewModel(
                            url = url,
                            videoTitle = json.optString("title", VideoPreviewModel.NOT_FOUND),
                            thumbnailUrl = json.optString("thumbnail_url").takeIf { t -> t.isNotEmpty() },
                            videoHosting = json.optString("provider_name").takeIf { t -> t.isNotEmpty() }
                        ).also { m -> if (cacheEnabled) synchronized(cache) { cache[url] = m } }
                    }
                }
                mainHandler.post { callback(model) }
            }
        })
    }

    class Builder {
        private var client: OkHttpClient? = null
        private var cacheEnabled = false
        private var logEnabled = false

        fun with(context: Context): Builder = this

        fun httpClient(client: OkHttpClient): Builder = apply { this.client = client }

        fun enableCache(enabled: Boolean): Builder = apply { cacheEnabled = enabled }

        fun enableLog(enabled: Boolean): Builder = apply { logEnabled = enabled }

        fun build() = VideoService(client ?: OkHttpClient(), cacheEnabled, logEnabled)
    }

    companion object {
        /** When set, every lookup goes to this oEmbed endpoint instead of the video host's own. */
        @JvmStatic
        var endpointOverride: String? = null

        fun build(block: Builder.() -> Unit): VideoService = Builder().apply(block).build()
    }
}
