/*
 * Entry point for a fetched book list. An empty list of any type except Favorite loads the bundled
 * assets, and anything else goes to BookListChecker with retained set, so the list gets stored.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.SelectedBookType

internal class BookListResultHandler(
    private val type: SelectedBookType,
    private val getFromAssetsPoems: InitBookListLoader,
    private val checkExistId: BookListChecker
) : (List<Book>) -> Unit {
    override fun invoke(list: List<Book>) {
        if (list.isEmpty() && type != SelectedBookType.Favorite) {
            getFromAssetsPoems()
        } else {
            checkExistId(list, true)
        }
    }
}
