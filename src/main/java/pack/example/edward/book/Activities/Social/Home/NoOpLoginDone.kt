/*
 * Login-done callback that does nothing, for callers with no continuation.
 */
package pack.example.edward.book.Activities.Social.Home

internal object NoOpLoginDone : () -> Unit {
    override fun invoke() {}
}
