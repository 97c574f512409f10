/*
 * Orders books in ascending order of title, using the title's natural compareTo ordering.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book

internal object BookTitleComparator : Comparator<Book> {
    override fun compare(book: Book, book1: Book): Int {
        return book.title.compareTo(book1.title)
    }
}
