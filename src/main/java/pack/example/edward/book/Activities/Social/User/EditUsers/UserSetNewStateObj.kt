/*
 * Pairs a user with the requested action and travels through the adapter's subject.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

import pack.example.edward.book.Models.Social.User

public class UserSetNewStateObj (var user: User, state: UserSetNewState) {
    var newState: UserSetNewState = state
}
