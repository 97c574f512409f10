/*
 * Starts book search when vm.searchActive is false and ends it otherwise; the flag itself isn't
 * changed here.
 */
package pack.example.edward.book.Activities.Social.Home

class ResetBookSearchBar(private val vc: HomeVC): () -> Unit {
    override fun invoke() {
        if (!vc.vm.searchActive) {
            vc.startBookSearch()
        }
        else {
            vc.endBookSearch()
        }
    }
}
