/*
 * Book-list callback that ignores its list, for callers that need no result.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book

internal object NoOpBookListHandler : (List<Book>) -> Unit {
    override fun invoke(list: List<Book>) {}
}
