/*
 * RxJava error consumer that turns a throwable into a server message with extractServerError and
 * passes it to errorServer.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Util.extractServerError

internal class ProfileErrorConsumer(
    private val errorServer: (String) -> Unit
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        errorServer(extractServerError(e))
    }
}
