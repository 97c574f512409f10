/*
 * The user list a screen shows, and only InPending rows get approve and reject buttons.
 */
package pack.example.edward.book.Activities.Social.User.EditUsers

public enum class UsersTabBar { InPending, Active, Rejected}
