/*
 * Forwards each invocation to the wrapped ResetPoemSortAction without adding any behavior.
 */
package pack.example.edward.book.Activities.Social.Home

internal class ResetPoemSortAgain(
    private val resetAction: ResetPoemSortAction
) : () -> Unit {
    override fun invoke() {
        resetAction()
    }
}
