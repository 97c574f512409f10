/*
 * Maps integer status codes 0 to 3 to four event states, each with a Romanian display label.
 */
package pack.example.edward.book.Models.Social

enum class EventStatus(val index: Int) {
    // status
    pending(0),
    approved(1),
    rejected(2),
    canceled(3) ;

    /**
     * Codes outside 0–2, such as 7 or -1, all fall to canceled.
     */
    fun build(hasValue: Int): EventStatus {
        return when (hasValue) {
            0 -> EventStatus.pending
            1 -> EventStatus.approved
            2 -> EventStatus.rejected
            else -> EventStatus.canceled
        }
    }

    fun description(): String {
        return when (this) {
            EventStatus.pending -> "În așteptare"
            EventStatus.approved -> "Aprobat"
            EventStatus.rejected -> "Respins"
            EventStatus.canceled -> "Anulat"
        }
    }
}
