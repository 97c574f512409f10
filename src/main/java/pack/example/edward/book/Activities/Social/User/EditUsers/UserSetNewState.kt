/*
 * Actions a row can request, and the adapter sends only Reject, Approve and OpenDetails.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

enum class UserSetNewState {
    Reject, Approve, Cancel, OpenDetails
}
