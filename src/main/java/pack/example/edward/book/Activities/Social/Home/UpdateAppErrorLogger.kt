/*
 * Logs a failed request's extracted server error at debug level under the GET VERSION tag, without
 * rethrowing.
 */
package pack.example.edward.book.Activities.Social.Home

import android.util.Log
import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Util.extractServerError

internal object UpdateAppErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.d("GET VERSION", e.extractServerError())
    }
}
