/*
 * A callback that does nothing, usable wherever a () -> Unit is required.
 */
package pack.example.edward.book.Activities.Social.Home

internal object NoopAction : () -> Unit {
    override fun invoke() {}
}
