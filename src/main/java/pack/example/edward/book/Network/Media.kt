/*
 * Retrofit upload call that posts a parameter map to media/ without an Authorization header.
 */
package pack.example.edward.book.Network

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface Media {
    @POST("media/")
    fun upload(@Body paramsH : HashMap<String, @JvmSuppressWildcards Any?>): Observable<HashMap<String, Any>>
}
