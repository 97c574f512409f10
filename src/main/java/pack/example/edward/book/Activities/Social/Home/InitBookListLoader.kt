/*
 * Loads a book type from the bundled data when nothing usable was fetched; AssetsFallback,
 * BookListChecker and BookListResultHandler call it. For the three song types, the parsed books
 * replace the singleton slot and the Realm copy. Every type is then sorted and delivered to
 * success.
 */
package pack.example.edward.book.Activities.Social.Home

import android.content.Context
import android.content.SharedPreferences
import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.SelectedBookType

internal class InitBookListLoader(
    private val vm: HomeVM,
    private val type: SelectedBookType,
    private val success: (List<Book>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The preferences editor is opened before parsing, and each branch writes its key with
        // apply, which saves asynchronously.
        val editor: SharedPreferences.Editor = AppDelegate.getAppContext()
            .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
        // Parses the bundled book, keeps it in memory and in Realm, and stores 0 under the book's key
        vm.bookSingleton.parseJson(type) { books ->
            when (type) {
                SelectedBookType.SaCantamDomnului -> {
                    vm.bookSingleton.saCantamDomnului = books
                    vm.socialHandler.saveBookToRealm(books, type)
                    editor.putInt(SelectedBookType.SaCantamDomnului.key, 0)
                    editor.apply()
                }

                SelectedBookType.AlteCantari -> {
                    vm.bookSingleton.alteCantari = books
                    vm.socialHandler.saveBookToRealm(books, type)
                    editor.putInt(SelectedBookType.AlteCantari.key, 0)
                    editor.apply()
                }

                SelectedBookType.Colinde -> {
                    vm.bookSingleton.colinde = books
                    vm.socialHandler.saveBookToRealm(books, type)
                    editor.putInt(SelectedBookType.Colinde.key, 0)
                    editor.apply()
                }

                else -> {}
            }
            // getContentSortBook sorts the parsed list in place and also rebuilds
            // arrayBookSelected, so the selection matches what success receives.
            success(vm.getContentSortBook(books))
        }
    }
}
