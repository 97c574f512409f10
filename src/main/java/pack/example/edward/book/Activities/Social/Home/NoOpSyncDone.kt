/*
 * Sync-done callback that does nothing, for callers with nothing to follow.
 */
package pack.example.edward.book.Activities.Social.Home

internal object NoOpSyncDone : () -> Unit {
    override fun invoke() {}
}
