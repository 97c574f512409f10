package pack.example.edward.book.Adapters.Book

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

/**
 * One Page fragment a position, in list order, for OpenBook's pager.
 */
class PagerAdapter(fm: FragmentManager, private val pages: List<Page>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = pages[position]

    override fun getCount(): Int = pages.size
}
