/*
 * Stores 0 under the Poezii key in MyPrefs and reloads every poem volume from the bundled assets
 * into the book singleton.
 */
package pack.example.edward.book.Activities.Social.Home

import android.content.Context
import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.SelectedBookType

internal class ResetPoemSortAction(
    private val vm: HomeVM
) : () -> Unit {
    override fun invoke() {
        val prefs = AppDelegate.getAppContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(SelectedBookType.Poezii.key, 0)
        // apply writes to disk asynchronously, but the in-memory value changes at once.
        editor.apply()
        vm.bookSingleton.allVolumePoems = vm.bookSingleton.readAllVolumeFromAssets()
    }
}
