/*
 * Groups constant string keys, one for each kind of screen or notification to open, so senders and
 * readers share the same values.
 */
package pack.example.edward.book.Activities.Social.Home

object TypeNotification {
    const val openLoginScreen = "userKey"
    const val openPushNotification = "pushNotificationKey"
    const val openMyEventsEvents = "myEventKey"
    const val openBook = "bookKey"
    const val openNewEventNotification = "newsKey"
    const val openQuoteNotification = "noticeKey"
}
