/*
 * Retrofit declarations for the customer auth path: POST logs in with form fields and PUT
 * exchanges a refresh token. Both return NAuthResponse as a Call and send caller-supplied headers.
 */
package com.synevik.library.network.api

import com.synevik.library.repository.models.remote.auth.NAuthResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT

internal interface AuthApi {

    @POST("new-api/customer/auth")
    @FormUrlEncoded
    fun login(
        @Field("organization") organization: String,
        @Field("user_id") organizationCustomerId: String?,
        @Field("customer_id") synevikCustomerId: Int?,
        @Field("device") device: Int,
        @HeaderMap headers: Map<String, String>
    ): Call<NAuthResponse>


    /**
     * Same path as login; the HTTP method alone chooses refresh.
     */
    @PUT("new-api/customer/auth")
    @FormUrlEncoded
    fun refreshAuthToken(
        @Field("refresh_token") refreshToken: String,
        @HeaderMap headers: Map<String, String>
    ): Call<NAuthResponse>
}
