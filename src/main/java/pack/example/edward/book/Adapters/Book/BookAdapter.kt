/*
 * Shows books as number and title rows, filters them by search text, and opens OpenBook on a tap.
 * books is the displayed list, allBooks the unfiltered one, and searchResult the last filtered
 * list, which lets search tell a result from a newly assigned list. A tap writes the book and its
 * row position into BookSingleton before starting the activity.
 */
package pack.example.edward.book.Adapters.Book

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.edward.book.R
import java.util.Locale

import pack.example.edward.book.Activities.Clasic.OpenBook
import pack.example.edward.book.Activities.Social.Home.HomeVM
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton

class BookAdapter(private val context: Context, books: List<Book>,private val curentSizeText : Float,private val isNightTheme: Boolean? ) : RecyclerView.Adapter<BookAdapter.BookViewHolder>(){

    /**
     * Assigning a new list redraws every row, and search also assigns through this setter.
     */
    var books = books.toMutableList()
        set(value){
            field = value
            notifyDataSetChanged()
        }

    private var allBooks = listOf<Book>()
    /**
     * Compared by identity, not content, so only the exact list produced by the last search counts
     * as a result.
     */
    private var searchResult: List<Book>? = null

    /**
     * Filters the full list (kept until a new list is assigned) as HomeVM.searchInBook does.
     */
    fun search(text: String) {
        // Example: ten books, search "a" shows three; search "ab" then filters the original ten
        // again, not the three, because books is still the stored result.
        if (books !== searchResult) allBooks = books
        // Missing settings count as false, so only number and title are matched.
        val inContent = BookSingleton.getInstance().curentSettings.value?.searchInContent == true
        val search = HomeVM.repleaceCharacter(text.lowercase(Locale.getDefault()))
        books = allBooks.filter { book ->
            val title = book.number.toString() + "." + book.title + if (inContent) book.text else ""
            HomeVM.repleaceCharacter(title.lowercase(Locale.getDefault())).contains(search)
        }.toMutableList()
        searchResult = books
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sumary_row, parent, false)
        return BookViewHolder(view)
    }

    override fun getItemCount() = books.size

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        holder.bind(books[position], curentSizeText,context)
    }

    class BookViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind (book: Book, sizeText: Float, context: Context){
            val countLabel = itemView.findViewById<TextView>(R.id.sumary_number_id)
            val titleSong = itemView.findViewById<TextView>(R.id.sumary_title_id)
            countLabel.text = book.number.toString()+"."
            titleSong.text = book.title + " "+ book.volume

            // Text size is capped at 18, so a setting of 24 shows rows at 18.
            if (sizeText > 18){
                countLabel.setTextSize(18F)
                titleSong.setTextSize(18F)
            }else{
                countLabel.setTextSize(sizeText)
                titleSong.setTextSize(sizeText)
            }

            val defColor = ContextCompat.getColor(context, R.color.textBlack)

            countLabel.setTextColor(ContextCompat.getColor(context, R.color.darkRed))
            titleSong.setTextColor(defColor)
            val booksRow = itemView.findViewById<LinearLayout>(R.id.sumary_row_id)
            booksRow.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    BookSingleton.getInstance().selectedBook = book
                    BookSingleton.getInstance().indexItemBookSelected = this@BookViewHolder.getPosition()
                    val intent = Intent(context, OpenBook::class.java)
                    // Required when the context is not an Activity, because startActivity rejects
                    // the call without it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    BookSingleton.getInstance().isOpenContent = true
                }
            })


        }

    }
}
