/*
 * Declares the Retrofit endpoints for users, passwords, notifications and device push tokens, each
 * returning an RxJava Observable from RestClient's proxy. Calls that take a token send it in the
 * Authorization header. Login, registration, password recovery, set-password, push-token and
 * notification listing take no token. Request bodies are string-keyed maps serialized by Gson, and
 * responses come back as maps or as Gson JSON trees.
 */
package pack.example.edward.book.Network

import com.google.gson.JsonArray
import com.google.gson.JsonElement

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface User {
        @POST("users/approve/")
        fun approve(@Header (Urls.token) token: String, @Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @POST("notifications/add/")
        fun createPushNotification(@Header (Urls.token) token: String, @Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        /**
         * Relative paths like this one resolve against the base URL chosen in RestClient.
         */
        @GET("users/list/approved/")
        fun getActiveList(@Header (Urls.token) token: String): Observable<JsonArray>

        @GET("users/list/pending/")
        fun getPendingList(@Header (Urls.token) token: String): Observable<JsonArray>

        @GET("users/edit-profile/")
        fun getProfile(@Header (Urls.token) token: String): Observable<JsonElement>

        /**
         * No token header is sent here, unlike the other list calls.
         */
        @GET("notifications/list/")
        fun getPushNotificationList(): Observable<JsonArray>

        @GET("users/list/rejected/")
        fun getRejectList(@Header (Urls.token) token: String): Observable<JsonArray>

        @POST("users/login/")
        fun login(@Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @GET("users/logout/")
        fun logout(@Header (Urls.token) token: String): Observable<HashMap<String, Any?>>

        @POST("users/recover-password/")
        fun recoverPassword(@Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @POST("users/register/")
        fun register(@Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @POST("users/reject/")
        fun reject(@Header (Urls.token) token: String, @Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @POST("users/reset-password/")
        fun resetPassword(@Header (Urls.token) token: String, @Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        /**
         * Takes no token argument; only the body map is sent.
         */
        @POST("devices/push-token/")
        fun sendPushToken(@Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>

        @POST("users/set-password/")
        fun setPassword(@Body params: HashMap<String, Any?>): Observable<HashMap<String, Any?>>
        // current user
        @POST("users/edit-profile/")
        fun updateMyProfile(@Header (Urls.token) token: String, @Body params: HashMap<String, Any?>): Observable<HashMap<String,  Any?>>

        /**
         * userId is placed into the path, so id 42 posts to users/edit-profile/42/ rather than to
         * the path used by updateMyProfile.
         */
        @POST("users/edit-profile/{userId}/")
        fun updateProfile(@Header (Urls.token) token: String, @Path("userId") id: Int, @Body params: HashMap<String, Any?>): Observable<HashMap<String,  Any?>>

}
