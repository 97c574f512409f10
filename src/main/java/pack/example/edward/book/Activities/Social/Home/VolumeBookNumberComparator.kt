/*
 * Orders books ascending by number, comparing exactly as BookNumberComparator does.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.Book

internal object VolumeBookNumberComparator : Comparator<Book> {
    override fun compare(book: Book, book1: Book): Int {
        return book.number.compareTo(book1.number)
    }
}
