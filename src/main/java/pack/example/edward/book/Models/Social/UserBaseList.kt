/*
 * Lists user statuses; description returns the constant's own name, which User stores as text.
 */
package pack.example.edward.book.Models.Social

enum class UserBaseList {
    Current,
    InPending,
    Approved,
    Rejected;

    fun description() = when (this) {
        Current -> "Current"
        InPending -> "InPending"
        Approved -> "Approved"
        Rejected -> "Rejected"
    }
}
