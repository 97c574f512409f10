/*
 * Orders books in ascending order of their number, using that field's natural compareTo.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book

internal object BookNumberComparator : Comparator<Book> {
    override fun compare(book: Book, book1: Book): Int {
        return book.number.compareTo(book1.number)
    }
}
