/*
 * Captures each list it receives into a shared ObjectRef, so the caller can read it afterwards.
 */
package pack.example.edward.book.Activities.Social.Home

import kotlin.jvm.internal.Ref
import pack.example.edward.book.Models.Book

internal class SyncFavoriteSetter(
    private val localFavorite: Ref.ObjectRef<List<Book>?>
) : (List<Book>) -> Unit {
    override fun invoke(books: List<Book>) {
        localFavorite.element = books
    }
}
