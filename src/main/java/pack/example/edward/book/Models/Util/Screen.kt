/*
 * Screen ids that presentActivity passes as the "Activity" Intent extra.
 */
package pack.example.edward.book.Models.Util

enum class Screen(val id: Int) {
    Default(0),
    EditProfile(1),
    ResetPassword(2),
    RecoverPassword(3),
    EditUserProfile(4)
}
