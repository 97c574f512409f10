/*
 * Reacts to a true emission by calling the view model's logout: the first callback switches
 * currentScreen to NewEvent, and the second builds SocialNetworkAvertVC from its argument.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.functions.Consumer
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC

class AlertSubscriber(private val vc: HomeVC): Consumer<Boolean> {
    override fun accept(b: Boolean) {
        if (b) {
            vc.vm.logout({
                vc.vm.currentScreen.onNext(HomeScreen.NewEvent)
            }, {
                SocialNetworkAvertVC(vc, it)
            })
        }
    }
}
