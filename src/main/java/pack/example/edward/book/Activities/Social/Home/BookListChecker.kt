/*
 * Checks a fetched book list before it is shown. If the first book has no usable id and the type
 * is not Favorite, the bundled assets are loaded through the loader. Otherwise the list is stored
 * in the singleton slot for its type when retained is set, and is then handed to success after
 * getContentSortBook has sorted it. A Favorite list passes through even when it is empty.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.SelectedBookType

internal class BookListChecker(
    private val vm: HomeVM,
    private val type: SelectedBookType,
    private val getFromAssetsPoems: InitBookListLoader,
    private val success: (List<Book>) -> Unit
) {
    operator fun invoke(list: List<Book>, retained: Boolean = false) {
        // The list is copied because getContentSortBook sorts in place, and the copy keeps the
        // caller's list in its original order.
        val list = list.toMutableList()
        val firstBook = list.firstOrNull()
        val firstBookId = if (firstBook?.id.isNullOrBlank()) null else firstBook?.id
        // Without a usable id on the first book the bundled assets are loaded instead
        if (firstBookId.isNullOrBlank() && type != SelectedBookType.Favorite) {
            getFromAssetsPoems()
        } else {
            // BookListResultHandler passes true here. Only the three song types have a slot, so
            // other types are only sorted and delivered.
            if (retained) {
                when (type) {
                    SelectedBookType.SaCantamDomnului -> vm.bookSingleton.saCantamDomnului = list
                    SelectedBookType.AlteCantari -> vm.bookSingleton.alteCantari = list
                    SelectedBookType.Colinde -> vm.bookSingleton.colinde = list
                    else -> {}
                }
            }
            success(vm.getContentSortBook(list))
        }
    }
}
