/*
 * Maps Calendar's zero-based month numbers to Romanian month names, both as three-letter short
 * forms and as full upper-case names. The date helpers call build with Calendar.MONTH and then
 * call description or fullName on the result.
 */
package pack.example.edward.book.Models.Util

/**
 * index equals the Calendar.MONTH value for each month, but build matches on literal numbers and
 * does not read it.
 */
enum class Mounth(val index:Int) {
    Ianuarie        (0),
    Februarie       (1),
    Martie          (2),
    Aprilie         (3),
    Mai             (4),
    Iunie           (5),
    Iulie           (6),
    August          (7),
    Septembrie      (8),
    Octombrie       (9),
    Noiembrie       (10),
    Decembrie       (11);

    fun description(): String {
        return when(this) {
            Ianuarie        -> "IAN"
            Februarie       -> "FEB"
            Martie          -> "MAR"
            Aprilie         -> "APR"
            Mai             -> "MAI"
            Iunie           -> "IUN"
            Iulie           -> "IUL"
            August          -> "AUG"
            Septembrie      -> "SEP"
            Octombrie       -> "OCT"
            Noiembrie       -> "NOI"
            Decembrie       -> "DEC"
        }
    }
    fun fullName(): String {
        return when(this) {
            Ianuarie        -> "IANUARIE"
            Februarie       -> "FEBRUARIE"
            Martie          -> "MARTIE"
            Aprilie         -> "APRILIE"
            Mai             -> "MAI"
            Iunie           -> "IUNIE"
            Iulie           -> "IULIE"
            August          -> "AUGUST"
            Septembrie      -> "SEPTEMBRIE"
            Octombrie       -> "OCTOMBRIE"
            Noiembrie       -> "NOIEMBRIE"
            Decembrie       -> "DECEMBRIE"
        }
    }
    /**
     * This is an instance method, so callers use a constant such as Ianuarie only as a receiver,
     * and the receiver does not affect the result. Any value outside 0..10, including negatives
     * and 11, gives Decembrie.
     */
    fun build(hashValue: Int): Mounth {
        return when (hashValue) {
            0 -> Ianuarie
            1 -> Februarie
            2 -> Martie
            3 -> Aprilie
            4 -> Mai
            5 -> Iunie
            6 -> Iulie
            7 -> August
            8 -> Septembrie
            9 -> Octombrie
            10 -> Noiembrie
            else -> Decembrie
        }
    }
}
