/*
 * Toggles event search on the home screen. Depending on vm.searchActive and the search field's
 * text, it calls startSearch or endSearch, or resets the field itself, and it always flips
 * searchActive afterwards.
 */
package pack.example.edward.book.Activities.Social.Home

import android.widget.Button
import android.widget.EditText
import com.example.edward.book.R
import pack.example.edward.book.Models.Util.hideMyKeyboard

class ResetEventSearchBar(private val vc: HomeVC): () -> Unit {
    override fun invoke() {
        if (vc.vm.searchActive) {
            vc.startSearch()
        }
        else {
            if (vc.findViewById<EditText>(R.id.searchHomeEditText).text.toString().isNotEmpty()) {
                vc.endSearch()
            }
            else {
                // With an empty field, clear the stored and shown text, restore the search icon,
                // drop focus and hide the keyboard.
                vc.vm.searchTxt = ""
                vc.findViewById<EditText>(R.id.searchHomeEditText).text.clear()
                vc.findViewById<Button>(R.id.topSearchHomeBtn).setBackgroundResource(R.drawable.black_search)
                vc.findViewById<EditText>(R.id.searchHomeEditText).clearFocus()
                hideMyKeyboard(vc.window.decorView)
            }
        }
        vc.vm.searchActive = !vc.vm.searchActive
    }
}
