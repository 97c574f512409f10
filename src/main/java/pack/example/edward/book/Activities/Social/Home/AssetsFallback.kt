/*
 * Wraps an InitBookListLoader as a no-argument callback that runs it.
 */
package pack.example.edward.book.Activities.Social.Home

internal class AssetsFallback(
    private val getFromAssetsPoems: InitBookListLoader
) : () -> Unit {
    override fun invoke() {
        getFromAssetsPoems()
    }
}
