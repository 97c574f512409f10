/*
 * Carries one request: its event, null for NextPage, and the requested action.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Social.Event

class EventSetNewStateObj(var event: Event?, state: EventSetNewState) {


    var newState: EventSetNewState = state
}
