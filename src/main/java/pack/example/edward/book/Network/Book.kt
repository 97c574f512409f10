/*
 * Retrofit calls for the app version, favorites and versioned content collections, each returned
 * as an Observable.
 */
package pack.example.edward.book.Network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface Book {

    /**
     * The platform number fills the path segment, and the response is an untyped map.
     */
    @GET("devices/app-version/{platform}/")
    fun getAppVersion(@Path("platform") platfrom : Int): Observable<HashMap<String, Any>>


    /**
     * The integer version goes into the path; content comes back as a raw JsonElement, which may
     * be an object or an array.
     */
    @GET("content/alteCantari/{version}/")
    fun getAlteCantari(@Path("version") dateVersion : Int): Observable<JsonElement>


    /**
     * Same shape as getAlteCantari, for another collection.
     */
    @GET("content/colinde/{version}/")
    fun getColinde(@Path("version") dateVersion : Int): Observable<JsonElement>


    // SEND FAVORITE
    @POST("content/saved/")
    fun sendMyFavorite(@Header("Authorization") token : String, @Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>


    // GET FAVORITE
    @GET("content/saved/")
    fun getMyFavorite(@Header("Authorization") token: String): Observable<JsonObject>


    // GET SA CANTAM DOMNULUI
    @GET("content/scd/{version}/")
    fun getSaCantamDomnului(@Path("version") dateVersion : Int): Observable<JsonElement>


    // GET POEZII
    @GET("content/poezii/{version}/")
    fun getPoezii(@Path("version") dateVersion : Int): Observable<JsonElement>



}
