/*
 * Adapts a ResetBookSearchBar to a view click by invoking it, whatever view was clicked.
 */
package pack.example.edward.book.Activities.Social.Home

import android.view.View

class ResetBookSearchBarClickListener(private val resetSearchBar: ResetBookSearchBar): View.OnClickListener {
    override fun onClick(view: View) {
        resetSearchBar()
    }
}
