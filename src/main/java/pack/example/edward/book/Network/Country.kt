/*
 * Retrofit call that fetches the country list as a raw Gson JsonArray.
 */
package pack.example.edward.book.Network

import com.google.gson.JsonArray
import io.reactivex.Observable
import retrofit2.http.GET

interface Country {
    // LIST COUNTRY
    @GET("country/list/")
    fun list(): Observable<JsonArray>
}
