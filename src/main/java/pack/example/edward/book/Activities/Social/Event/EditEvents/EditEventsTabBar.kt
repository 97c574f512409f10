/*
 * Names the four event lists the editing view model switches between.
 */
package pack.example.edward.book.Activities.Social.Event.EditEvents

enum class EditEventsTabBar {
    InPending,
    Active,
    Rejected,
    Canceled
}
