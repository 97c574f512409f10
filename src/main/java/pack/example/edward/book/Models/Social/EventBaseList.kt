package pack.example.edward.book.Models.Social

/**
 * Which list an event belongs to. Event stores description() as a string, so renaming a case
 * changes the stored values.
 */
enum class EventBaseList {
    New,
    // user events list
    My,
    // my added events as favorites
    Favorite,
    // over all users events list in pending state
    InPending,

    Approved,

    Rejected,

    News,

    Canceled;

    fun description(): String {
        return when (this) {
            EventBaseList.New -> "New"
            EventBaseList.My -> "My"
            EventBaseList.Favorite -> "Favorite"
            EventBaseList.InPending -> "InPending"
            EventBaseList.Approved -> "Approved"
            EventBaseList.Rejected -> "Rejected"
            EventBaseList.News -> "News"
            EventBaseList.Canceled -> "Canceled"
        }
    }
}
