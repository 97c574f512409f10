/*
 * Ends the whole process with exit status 0 when true arrives; false is ignored.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.functions.Consumer
import kotlin.system.exitProcess

object ConfirmExitAppSubscriber : Consumer<Boolean> {
    override fun accept(b: Boolean) {
        if (b) {
            exitProcess(0)
        }
    }
}
