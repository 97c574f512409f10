/*
 * Names every request the event list sends, from row buttons to next-page loading.
 */
package pack.example.edward.book.Activities.Social.Home

enum class EventSetNewState {
    Reject, Approve, Cancel, Reactivate, Dezactivate, OpenDetails, Edit, NextPage
}
