/*
 * Adapts a ResetEventSearchBar to a view click by invoking it, whatever view was clicked.
 */
package pack.example.edward.book.Activities.Social.Home

import android.view.View

class ResetEventSearchBarClickListener(private val resetSearchBar: ResetEventSearchBar): View.OnClickListener {
    override fun onClick(view: View) {
        resetSearchBar()
    }
}
