/*
 * Handles a successful cancel response. It ignores the response map and sets the event's status to
 * canceled. Once that update calls back, it re-emits the handler's current events on the events
 * stream.
 */
package pack.example.edward.book.Activities.Social.Home

import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Social.Event
import pack.example.edward.book.Models.Social.EventStatus

internal class CancelEventConsumer(
    private val vm: HomeVM,
    private val event: Event
) : Consumer<HashMap<String, Any>> {
    override fun accept(map: HashMap<String, Any>) {
        vm.updateStatusEvent(event, EventStatus.canceled, {
            vm.events.onNext(vm.socialHandler.myEvents)
        })
    }
}
