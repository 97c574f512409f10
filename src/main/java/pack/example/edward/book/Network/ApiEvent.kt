/*
 * Retrofit interface for event requests: listing events by state, creating, editing and fetching
 * an event, changing its state, and listing locations, event types and news. Paths are relative to
 * the Retrofit base URL, and each call returns an RxJava Observable, so a request is made when the
 * Observable is subscribed. Most calls pass the token as the Authorization header value exactly as
 * given, plus a map sent as the request body.
 */
package pack.example.edward.book.Network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * allListFilter, getEvent and the location, type and news lists send no Authorization header.
 * getEvent uses GET on the same events/edit/{eventId}/ path that updateEvent posts to, with
 * eventId placed in the path. listNews is a POST with no body. Write calls return a generic map,
 * while list and read calls return raw Gson JSON.
 */
interface ApiEvent {

    // User events list
    @POST("events/list/all/")
    fun userListAll(@Header("Authorization") token : String,@Body params : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // User events approved
    @POST("events/list/approved/")
    fun listApproved(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // User events canceled
    @POST("events/list/canceled/")
    fun listCanceled(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // User events listRejcted
    @POST("events/list/rejected/")
    fun listRejected(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // User events listPending
    @POST("events/list/pending/")
    fun listPending(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // ListAll Allow
    @POST("events/list/available/")
    fun allListFilter(@Body params : HashMap<String, @JvmSuppressWildcards Any?>): Observable<JsonArray>

    // Add Event
    @POST("events/add/")
    fun add(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    // update Event
    @POST("events/edit/{eventId}/")
    fun updateEvent(@Header("Authorization") token: String, @Path("eventId") eventId : Int, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    // Get Event
    @GET("events/edit/{eventId}/")
    fun getEvent(@Path("eventId") eventId : Int): Observable<JsonObject>

    // update Event State
    @POST("events/update/")
    fun updateState(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    // Approve Event State
    @POST("events/approve/")
    fun approve(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    //Cancel Event State
    @POST("events/cancel/")
    fun cancel(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    // Reject Event State
    @POST("events/reject/")
    fun reject(@Header("Authorization") token: String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>

    // List event locations
    @GET("locations/list/")
    fun listLocalEvents(): Observable<JsonArray>

    // List event types
    @GET("events/type/list/")
    fun listTypeEvents(): Observable<JsonArray>

    // List News
    @POST("events/list/news/")
    fun listNews(): Observable<JsonArray>
}
