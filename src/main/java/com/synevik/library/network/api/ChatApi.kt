/*
 * Declares the SDK's HTTP calls as Retrofit suspend functions. They cover application and
 * department lookup, device registration and events, logout, tracking of broadcast opens, clicks
 * and replies, and file upload, plus reading, creating, updating and marking read chats and
 * broadcast chats. Paths have no leading slash, so Retrofit resolves them under the base URL's own
 * path. Functions returning a model throw on a non-2xx status, while those returning
 * Response<Unit> hand the status back for the caller to inspect.
 */
package com.synevik.library.network.api

import com.synevik.library.messages.MessageRequest
import com.synevik.library.messages.MessagesRequest
import com.synevik.library.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatResponse
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatsResponse
import com.synevik.library.repository.models.remote.chats.unread.HUnreadChatsCount
import com.synevik.library.repository.models.remote.customer.NDeviceOut
import com.synevik.library.repository.models.remote.departments.NDepartmentsResponse
import com.synevik.library.repository.models.remote.device.new_api.NDeviceResponse
import com.synevik.library.repository.models.remote.messages.NMessagesResponse
import com.synevik.library.repository.models.remote.messages.NSentResponse
import com.synevik.library.repository.models.upload.NResponseUpload

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Stops Kotlin from emitting Java wildcards such as Map<String, ? extends Object> for Any-typed
 * parameters, since Retrofit rejects wildcard parameter types.
 */
@JvmSuppressWildcards
internal interface ChatApi {

    @GET("api/v2/ping")
    suspend fun ping(): String

    @GET("api/v2/applications/{appId}")
    @Headers("SDK-Light-Response: true")
    suspend fun getApplication(
        @Path("appId") appId: Int
    ): GetApplicationResponse

    @GET("new-api/application/{appId}/departments")
    suspend fun getDepartments(
        @Path("appId") appId: Int
    ): NDepartmentsResponse

    @GET("new-api/customer/unread-chats")
    suspend fun getUnreadChatsCount(): HUnreadChatsCount

    @POST("api/v2/devices")
    suspend fun registerDevice(
        @Body customer: NDeviceOut
    ): NDeviceResponse

    @PATCH("api/v2/devices/{deviceId}")
    suspend fun updateDevice(
        @Path("deviceId") id: Int,
        @Body customer: NDeviceOut
    ): NDeviceResponse

    /**
     * Each map entry becomes a field of the request body, written by the Retrofit instance's
     * converter.
     */
    @POST("api/v2/devices/{deviceId}/events")
    suspend fun sendDeviceEvents(
        @Path("deviceId") id: Int,
        @Body eventList: HashMap<String, Any>
    ): Response<Unit>

    /**
     * DELETE on the same auth path that AuthApi uses for login and refresh.
     */
    @DELETE("new-api/customer/auth")
    suspend fun logout(): Response<Unit>

    /**
     * Auto-message events use the v2 prefix and the manual-message events below use v3, each with
     * the broadcast id as a path segment.
     */
    @POST("api/v2/auto-messages/opened/{broadcastId}")
    suspend fun trackAutoMessageOpened(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @POST("api/v2/auto-messages/clicked/{broadcastId}")
    suspend fun trackAutoMessageClicked(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @POST("api/v2/auto-messages/replied/{broadcastId}")
    suspend fun trackAutoMessageReplied(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @POST("api/v3/manual-messages/opened/{broadcastId}")
    suspend fun trackManualMessageOpened(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @POST("api/v3/manual-messages/clicked/{broadcastId}")
    suspend fun trackManualMessageClicked(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @POST("api/v3/manual-messages/replied/{broadcastId}")
    suspend fun trackManualMessageReplied(@Path("broadcastId") broadcastId: Int): Response<Unit>

    @Multipart
    @POST("uploadcare")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part
    ): NResponseUpload


    /**
     * Each entry becomes a query parameter written with toString(), so mapOf("page" to 2) adds
     * ?page=2.
     */
    @GET("new-api/customer/chat")
    suspend fun getChats(
        @QueryMap params: Map<String, Any>
    ): NChatsResponse

    /**
     * The map is sent as the request body, and only the status comes back.
     */
    @PUT("new-api/customer/chat/{chatId}")
    suspend fun updateChat(
        @Path("chatId") chatId: Int,
        @Body messages: Map<String, Any>
    ): Response<Unit>

    @PUT("new-api/customer/chat/{chatId}/read")
    suspend fun markChatRead(
        @Path("chatId") chatId: Int
    ): Response<Unit>

    @POST("new-api/customer/chat")
    suspend fun createChat(
        @Body messages: MessagesRequest
    ): NChatResponse

    /**
     * The body is a JSON object keyed by the map's strings, with each value a serialized
     * MessageRequest.
     */
    @POST("new-api/customer/broadcast-chat/{chatId}/reply")
    suspend fun replyToBroadcastChat(
        @Path("chatId") chatId: Int,
        @Body messages: HashMap<String, MessageRequest>
    ): NChatResponse

    /**
     * Paging or filter options go in params as query parameters, as in getChats.
     */
    @GET("new-api/customer/chat/{id}/messages")
    suspend fun getChatMessages(
        @Path("id") chatId: Int,
        @QueryMap params: Map<String, Any>
    ): NMessagesResponse

    @GET("new-api/customer/chat/{id}")
    suspend fun getChat(
        @Path("id") chatId: Int
    ): NChatResponse

    @POST("new-api/customer/chat/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") id: Int,
        @Body message: MessageRequest
    ): NSentResponse


    @GET("new-api/customer/broadcast-chat/{id}")
    suspend fun getBroadcastChat(
        @Path("id") chatId: Int
    ): NChatResponse

    /**
     * Same query-map convention as getChatMessages, on the broadcast-chat path.
     */
    @GET("new-api/customer/broadcast-chat/{id}/messages")
    suspend fun getBroadcastMessages(
        @Path("id") messageId: Int,
        @QueryMap params: Map<String, Any>
    ): NMessagesResponse

    @PUT("new-api/customer/broadcast-chat/{chatId}/read")
    suspend fun markBroadcastChatRead(
        @Path("chatId") chatId: Int
    ): Response<Unit>
}
