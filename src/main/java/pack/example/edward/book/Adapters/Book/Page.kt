/*
 * Shows one song or poem from the shared list of selected books, using the text size and theme
 * from the current settings. The shown book is picked by the index in the fragment arguments.
 * Plain newlines in the text become HTML breaks, and the marker "Refren<br><br>" is expanded so
 * that the refrain appears in bold italics after each stanza. Pinch gestures report a clamped sp
 * size through the static OnTapClicked callback, and a registered broadcast receiver applies size
 * changes to the text views. A tonality spinner saves a custom tonality through BookSingleton
 * unless hideTonality is set.
 */
package pack.example.edward.book.Adapters.Book

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.util.TypedValue
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.crystal.base.BaseFragment
import com.example.edward.book.R

import pack.example.edward.book.Models.AppDelegate
import pack.example.edward.book.Models.Book
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.SelectedBookType
import pack.example.edward.book.Models.SettingsModel
import pack.example.edward.book.Models.Util.TonalityModel
import pack.example.edward.book.Models.Utility

class Page : BaseFragment(), AdapterView.OnItemSelectedListener {


    /**
     * True when the selected book type is Poezii. The tonality spinner row is then hidden, and the
     * night theme changes only the text colour, not the spinner backgrounds.
     */
    private var hideTonality = false
    /**
     * The spinner's first onItemSelected call after setup is swallowed, so the selection made in
     * code is not saved as a user choice.
     */
    private var isInitSpinner = false
    internal lateinit var scaleGestureDetector: ScaleGestureDetector
    private var sizeText = 18f
    private var nightTheme = true
    /**
     * HTML built up by the refrain methods through appends. setTextOnPage clears it before each
     * build.
     */
    private var contentEdited = ""
    private var broadcastReceiver: BroadcastReceiver? = null
    private var book: Book = Book()
    private var settings: SettingsModel = SettingsModel()
    /**
     * Spinner position i corresponds to allTonality[i]. getPositionForTonalityId maps a stored id
     * back to its position.
     */
    internal var allTonality: List<TonalityModel> = Utility.allTonality()
    override fun getLayout(): Int {
        return R.layout.fragment_activity_open_book
    }

    /**
     * Implemented by the host and stored in the companion field onTapClicked. Tap and pinch
     * handlers dereference it with !!, so it must be set before the user touches the page.
     */
    interface OnTapClicked {
        fun onTapClicked()
        fun changeSettings(newSize: Float?)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset on every view creation, so the recreated spinner's first callback is ignored
        // again.
        isInitSpinner = false
         // Keeps the previous settings object when the shared current value is null.
         settings = BookSingleton.instance.curentSettings.value ?: settings
        hideTonality = settings.selectedBook == SelectedBookType.Poezii.integer
        sizeText = settings.sizeText
        nightTheme = settings.isNightTheme


        setContentGesture()

        // This is null only when there is no arguments bundle, and the default empty Book() is
        // then kept. A bundle without "index" gives 0.
        val newIndex = arguments?.getInt("index")

        if (newIndex != null) {

            // Out-of-range indexes show an empty book. For example, index 3 with three selected
            // books is rejected, because valid indexes are 0 to 2.
            if (newIndex < BookSingleton.instance.arrayBookSelected.size && newIndex >= 0 && BookSingleton.instance.arrayBookSelected.isNotEmpty()) {
                book = BookSingleton.instance.arrayBookSelected[newIndex]
            } else {
                book = Book()
            }
        }

        // setTextOnPage runs before addItemsOnSpinner, so the spinner selection made there by
        // book.tonality is later replaced by the custom tonality when one is set.
        setTextOnPage(book)
        setReceivingBroadcastMessage()

        if (hideTonality){
            val spinnerLinearLayout: LinearLayout =  requireView().findViewById(R.id.sipnner_tonality_for_hide)
            spinnerLinearLayout.visibility = View.GONE

        } else {
            addItemsOnSpinner(nightTheme)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setContentGesture() {
        // Both touch listeners below feed this one detector.
        scaleGestureDetector = ScaleGestureDetector(context, simpleOnScaleGestureListener())
        // The scroll view listener is installed on the first touch of the text. Both listeners
        // return false, so scrolling and the click listener still get the events.
        requireView().findViewById<TextView>(R.id.ContentPageId).setOnTouchListener { _, event ->
            scaleGestureDetector.onTouchEvent(event)

            requireView().findViewById<ScrollView>(R.id.scrollViewId).setOnTouchListener { _, scrollEvent ->
                scaleGestureDetector.onTouchEvent(scrollEvent)
                false
            }
            false
        }
        requireView().findViewById<TextView>(R.id.ContentPageId).setOnClickListener {
            onTapClicked!!.onTapClicked()
        }
    }

    /**
     * setSizeText is applied on every selection. Choosing the last entry (position size - 1) never
     * saves anything: it only moves the spinner back to the custom tonality, or to the book's own
     * tonality when the custom one equals the first entry's id. The first entry's id marks "no
     * custom tonality".
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        setSizeText(settings.sizeText)
        if (!isInitSpinner) {
            isInitSpinner = true
            return
        }

        if ((position == Utility.allTonality().size - 1) && (book.tonality == Utility.allTonality().size) && (book.customTonality == Utility.allTonality()[0].id)){
            return
        }

        if ((position == Utility.allTonality().size - 1) && (book.customTonality == Utility.allTonality()[0].id )){
            requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setSelection(getPositionForTonalityId(book.tonality))
            return
        } else if (position == Utility.allTonality().size - 1) {
            requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setSelection(getPositionForTonalityId(book.customTonality))
            return
        }

        // The position is compared with an id here, so this skips only when the book has neither a
        // custom nor a base tonality beyond the first id.
        if (book.customTonality == Utility.allTonality()[0].id && book.tonality == Utility.allTonality()[0].id && position == Utility.allTonality()[0].id) {
            return
        }

        // Position maps to id through allTonality. Picking the first entry stores the "no custom"
        // id, and the spinner then jumps back to the book's own tonality.
        book.customTonality = allTonality[position].id

        BookSingleton.instance.saveNewTonality(book)

        if (book.customTonality == Utility.allTonality()[0].id) {
            requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setSelection(getPositionForTonalityId(book.tonality))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }

    /**
     * The title is drawn 5 sp larger than the content. The tonality label follows only below 28
     * sp, so at 30 sp it keeps its previous size. The value is stored for showContent.
     */
    private fun setSizeText(size: Float) {
        requireView().findViewById<TextView>(R.id.ContentPageId)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        requireView().findViewById<TextView>(R.id.TopPageId)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 5 + size)
        if (size < 28) {
            requireView().findViewById<TextView>(R.id.TonalitatePageId)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        }
        sizeText = size
    }

    private fun setReceivingBroadcastMessage() {
        // Size messages arrive as this action with a "text_size" float extra. A missing extra
        // gives 15 sp.
        val intentFilter = IntentFilter("android.intent.action.size_text")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val size = intent.getFloatExtra("text_size", 15f)
                setSizeText(size)
            }
        }
        // Registered for the life of this page's view; onDestroyView removes it.
        AppDelegate.appContext.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroyView() {
        // Unregistered before super and then nulled, so a second onDestroyView does not unregister
        // it again.
        broadcastReceiver?.let { AppDelegate.appContext.unregisterReceiver(it) }
        broadcastReceiver = null
        super.onDestroyView()
    }

    private fun setTextOnPage(book: Book) {

        // Reads settings.sizeText again, so a size set earlier by setSizeText is overwritten here.
        this.sizeText = this.settings.sizeText
        requireView().findViewById<TextView>(R.id.TopPageId)?.text = book.number.toString() + ". " + book.title
        requireView().findViewById<TextView>(R.id.TopPageId)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.sizeText + 5)
        // Day values are the defaults. The night theme always changes the text colour, but changes
        // backgrounds only when tonality is shown.
        var textColor = ContextCompat.getColor(AppDelegate.appContext, R.color.textDayTheme)
        var contentBackground = R.drawable.background_day
        var tonalityBackground = R.drawable.buttons_day

        if (nightTheme) {
            textColor = ContextCompat.getColor(AppDelegate.appContext, R.color.textNightTheme)
            if (!hideTonality) {
                contentBackground = R.drawable.background_night
                tonalityBackground = R.drawable.buttons_night
            }
        }

        requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setSelection(getPositionForTonalityId(book.tonality))
        requireView().findViewById<TextView>(R.id.TopPageId).setTextColor(textColor)
        requireView().findViewById<TextView>(R.id.ContentPageId).setTextColor(textColor)

        if (!hideTonality) {
            requireView().findViewById<TextView>(R.id.TonalitatePageId).setTextColor(textColor)
            requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setBackgroundResource(tonalityBackground)
            requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setPopupBackgroundResource(contentBackground)
        }
        // Cleared because setContentRefrenInView only appends to contentEdited.
        contentEdited = ""

        // Lines holding one to seven spaces become the stanza separator "<br><br>" that the
        // refrain methods split on. For example, "a\n  \nb" gives "a<br>  <br>b" and then
        // "a<br><br>b".
        setContentRefrenInView(book.text.replace("\n", "<br>")
                .replace("<br> <br>", "<br><br>")
                .replace("<br>  <br>", "<br><br>")
                .replace("<br>   <br>", "<br><br>")
                .replace("<br>    <br>", "<br><br>")
                .replace("<br>     <br>", "<br><br>")
                .replace("<br>      <br>", "<br><br>")
                .replace("<br>       <br>", "<br><br>"))
    }

    fun addItemsOnSpinner(nightTheme: Boolean?) {
        // Names are added in allTonality order, so adapter positions equal allTonality indexes.
        val listSpinner = ArrayList<String>()
        for (i in allTonality.indices) {
            listSpinner.add(allTonality[i].name)
        }

        val dataAdapter = CustomSpinnerAdapter(AppDelegate.appContext, listSpinner, 15, false, nightTheme!!)
        requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).adapter = dataAdapter


        // Shows the custom tonality unless it equals the first entry's id, which means none is
        // set.
        val tonality = if (book.customTonality == Utility.allTonality()[0].id) book.tonality else book.customTonality
        requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).setSelection(getPositionForTonalityId(tonality))
        requireView().findViewById<Spinner>(R.id.planets_spinner_tonalitate).onItemSelectedListener = this
    }


    /**
     * Linear search. An unknown id selects position 0.
     */
    private fun getPositionForTonalityId(tonalityId: Int): Int {
        for (i in allTonality.indices) {
            if (allTonality[i].id == tonalityId) {
                return i
            }
        }
        return 0
    }

    companion object {

        /**
         * Static and shared by every Page, so whichever host set it last receives taps and size
         * changes.
         */
        var onTapClicked: OnTapClicked? = null

        fun getInstance(indexPage: Int): Page {
            val args = Bundle()
            args.putInt("index", indexPage)
            val fragment = Page()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * The refrain now being repeated. It is kept across the recursive calls so that stanzas after
     * a refrain keep getting it until a new one appears.
     */
    var lastRefren = ""

    // Builds the page text, repeating the refrain after each stanza.
    private fun setContentRefrenInView(text: String, lastRefrain: String? = "") {
        // Empty text returns without calling showContent, so the view keeps its earlier content.
        if (text.isEmpty()) {
            return
        }

        // Example: "S1<br><br>Refren<br><br>R1<br><br>S2<br><br>S3" splits into first
        // "S1<br><br>", refrain "R1" and rest "<br><br>S2<br><br>S3". The rest has no further
        // marker, so the output is S1, R1, S2, R1, S3, R1, each refrain in bold italics.
        if (existRefren(text)) {
            val theText: ArrayList<String> = returnTextSeparated(text)
            val firstText = theText[0]
            val refren = theText[1]
            val finalText = theText[2]

            // Another marker follows, so only the first part is added now and the rest is
            // processed recursively with the current refrain. Non-last paragraphs get the previous
            // refrain, and the last paragraph before the marker gets the new one.
            if (existRefren(finalText)) {

                if (lastRefren.isBlank()) {
                    lastRefren = refren
                }
                val firstPart = addRefrenForFirstPart(firstText, lastRefren, refren)
                contentEdited += firstPart

                setContentRefrenInView(finalText, refren)
                lastRefren = refren

            } else {
                if (lastRefren.isBlank()) {
                    lastRefren = refren
                }
                // A refrain passed in by the recursive caller takes priority over the stored one.
                if (!lastRefrain.isNullOrBlank()) {
                    lastRefren = lastRefrain!!
                }
                val firstPart = addRefrenForFirstPart(firstText, lastRefren, refren)
                val lastPart = addRefrenForFirstPart(finalText, refren, refren)
                contentEdited += firstPart + lastPart
                showContent()

            }
        } else {

            // With no marker, an earlier refrain follows every stanza except the last, which gets
            // an empty bold slot.
            if (lastRefren.isNotBlank()) {
                contentEdited += addRefrenForFirstPart(text, lastRefren, "")
            } else {
                contentEdited += text
            }
            showContent()

        }

    }

    /**
     * Splits on blank lines. The last paragraph gets newRefren and the others get refrenForAdd. A
     * first paragraph with "Versuri:" or "Melodie:" gets no refrain, unless it is also the last.
     * Blank paragraphs and lone "<br>" paragraphs are dropped.
     */
    private fun addRefrenForFirstPart(text: String, refrenForAdd: String, newRefren: String): String {

        val textArray = text.split("<br><br>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var newString = ""
        for (i in textArray.indices) {
            if (i == textArray.size - 1) {
                if (!textArray[i].isBlank() && textArray[i] != "<br>") {
                    newString += textArray[i] + "<br><br><i><b>" + newRefren + "</i></b><br><br>"
                }

            } else if (i == 0 && (textArray[i].contains("Versuri:") || textArray[i].contains("Melodie:"))) {
                newString += textArray[i] + "<br><br>"
            } else if (!textArray[i].isBlank() && textArray[i] != "<br>") {
                newString += textArray[i] + "<br><br><i><b>" + refrenForAdd + "</i></b><br><br>"
            }
        }
        return newString
    }

    private fun showContent() {
        // setTextSize(float) uses sp, matching the sp sizes used elsewhere.
        requireView().findViewById<TextView>(R.id.ContentPageId).text = Html.fromHtml(contentEdited)
        requireView().findViewById<TextView>(R.id.ContentPageId).setTextSize(sizeText)
    }

    private fun existRefren(checkText: String): Boolean {
        // A refrain exists only if at least two pieces remain after trailing empties are dropped.
        // Text that ends exactly with the marker gives one piece and returns false.
        val array = checkText.split("Refren<br><br>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array.isEmpty()) {
            return false
        } else if (array.size == 1) {
            return false
        }
        return true
    }

    private fun returnTextSeparated(textForSplit: String): ArrayList<String> {
        val arrayReturn = ArrayList<String>()
        val arrayText = textForSplit.split("Refren<br><br>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val firstText = arrayText[0]
        var finalText = ""
        val refren: String
        var supp = ""
        // With several markers, the pieces after the first are joined again with the marker
        // restored, so later refrains remain for the recursion.
        supp = if (arrayText.size > 2) {
            for (i in 1 until arrayText.size) {
                if (i == 1) {
                    supp += arrayText[i]
                } else {
                    supp += "Refren<br><br>" + arrayText[i]
                }
            }
            supp
        } else {
            arrayText[1]
        }

        // The refrain is only the first paragraph after the marker. The remaining paragraphs are
        // each prefixed with "<br><br>" to form the rest.
        val arrayText2 = supp.split("<br><br>".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (arrayText2.size == 1) {
            refren = arrayText2[0]
        } else {
            refren = arrayText2[0]
            for (i in 1 until arrayText2.size) {
                finalText += "<br><br>" + arrayText2[i]
            }
        }

        arrayReturn.add(firstText)
        arrayReturn.add(refren)
        arrayReturn.add(finalText)
        return arrayReturn
    }


    @Suppress("DEPRECATION")
    inner class simpleOnScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * Converts the scaled pixel size to sp and clamps it to 12–55 before reporting it. The
         * text is not resized here. For example, 40 px at scaledDensity 2 with factor 1.5 gives 60
         * px, which is 30 sp, so changeSettings(30f) is called.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {

            // A local variable in pixels that shadows the fragment's sp field.
            var sizeText = requireView().findViewById<TextView>(R.id.ContentPageId).textSize

            sizeText *= detector.scaleFactor
            val sizeScale = sizeText / (resources.displayMetrics.scaledDensity)
            if (sizeScale > 55 || sizeScale < 12) {
                if (sizeScale <= 12) {
                    onTapClicked!!.changeSettings(12f)
                } else {
                    onTapClicked!!.changeSettings(55f)
                }
            } else {
                onTapClicked!!.changeSettings(sizeScale)
            }
            sizeText = requireView().findViewById<TextView>(R.id.ContentPageId).textSize / (resources
                    .displayMetrics.scaledDensity)
            return true
        }
    }
}
