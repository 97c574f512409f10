/*
 * Maps numeric user types to constants with Romanian display labels.
 */
package pack.example.edward.book.Models.Social

enum class UserType(val index: Int) {
    other(0),
    admin(1),
    representant(2);

    /**
     * Needs an existing constant to call on; unknown values such as 7 fall back to other.
     */
    fun build(hashValue: Int): UserType {
        return when(hashValue) {
            0 -> other
            1 -> admin
            2 -> representant
            else -> other
        }
    }

    fun description() = when(this) {
        other -> "Altul"
        admin -> "Administrator"
        representant ->  "Reprezentant"
    }
}
