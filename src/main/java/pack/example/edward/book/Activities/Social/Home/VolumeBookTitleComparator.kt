/*
 * Orders books ascending by title, comparing exactly as BookTitleComparator does.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book

internal object VolumeBookTitleComparator : Comparator<Book> {
    override fun compare(book: Book, book1: Book): Int {
        return book.title.compareTo(book1.title)
    }
}
