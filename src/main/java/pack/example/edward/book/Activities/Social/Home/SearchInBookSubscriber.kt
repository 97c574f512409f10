/*
 * Saves every emitted string as vm.searchTxt and runs searchInBook for non-empty text while
 * searchInContentIsActive is false.
 */
package pack.example.edward.book.Activities.Social.Home

import android.os.Handler
import io.reactivex.functions.Consumer

class SearchInBookSubscriber(private val vc: HomeVC): Consumer<String> {
    override fun accept(s: String) {
        vc.vm.searchTxt = s
        if (!vc.searchInContentIsActive && s.isNotEmpty()) {
            if (vc.vm.settings.searchInContent) {
                vc.loader.show("Căutare... Poate dura câteva secunde.")
                // With content search on, the loader is shown first and the search runs 200 ms
                // later through a Handler.
                Handler().postDelayed({
                    vc.vm.searchInBook()
                }, 200)
            }
            else {
                vc.vm.searchInBook()
            }
        }
    }
}
