/*
 * After a successful reactivation response, marks the matching event in the user's list as pending
 * and emits that list again; if no event matches, nothing is emitted.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventStatus

internal class ReactivateConsumer(
    private val vm: HomeVM,
    private val event: Event
) : Consumer<HashMap<String, Any>> {
    override fun accept(response: HashMap<String, Any>) {
        vm.updateStatusEvent(event, EventStatus.pending) {
            vm.events.onNext(vm.socialHandler.myEvents)
        }
    }
}
