/*
 * Builds one shared Retrofit setup and creates the Country, ApiEvent, User, Book and Media service
 * proxies from it. The setup uses an OkHttp client with 30-second read and connect timeouts,
 * RxJava2 call adapters and Gson conversion. The base URL comes from getApiBase and is fixed when
 * the lazily created singleton runs its initializer.
 */
package pack.example.edward.book.Network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import pack.example.edward.book.Models.AppDelegate

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RestClient private constructor() {



        private var apiBase: String = pack.example.edward.book.Network.apiBase
        val country: Country
        val event: ApiEvent
        val user: User
        	val book: Book
            val media: Media
        fun setApiBase(apiBase: String) {
            this.apiBase = apiBase
        }

        fun getApiBase(): String {
            // A non-empty stored base wins; otherwise AppDelegate.isStaging picks the staging or
            // the dev URL from ApiVersion.
            if (apiBase.isNotEmpty()) return apiBase
            if (AppDelegate.isStaging) {
                return ApiVersion.staging.description
            }
            return ApiVersion.dev.description
        }

        enum class ApiVersion(val description: String) {
            staging("https://stg.service.example/api/"),
            dev("https://service.example/api/")
        }

        init {
            val okHttpClient = OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()
            // All five proxies below share this Retrofit instance, so they use the same base URL,
            // client and converters.
            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getApiBase())
                .client(okHttpClient)
                .build()
            country = retrofit.create(Country::class.java)
            event = retrofit.create(ApiEvent::class.java)
            user = retrofit.create(User::class.java)
            book = retrofit.create(Book::class.java)
            media = retrofit.create(Media::class.java)
        }

        companion object {
            /**
             * Kotlin's default lazy is synchronized, so concurrent first reads still construct
             * only one RestClient.
             */
            val instance: RestClient by lazy{ RestClient() }
            @JvmName("sharedInstance") fun getInstance() = instance
        }
}
