/*
 * Writes each delivered book list into a shared Ref holder, replacing the previous value, so the
 * caller can read it afterwards.
 */
package pack.example.edward.book.Activities.Social.Home

import kotlin.jvm.internal.Ref
import pack.example.edward.book.Models.Book

internal class FavoriteCapture(
    private val localFavorite: Ref.ObjectRef<List<Book>?>
) : (List<Book>) -> Unit {
    override fun invoke(list: List<Book>) {
        localFavorite.element = list
    }
}
