/*
 * Shows a modal dialog for editing an event filter (city, event type, start and end dates) and
 * reports the outcome through a PublishSubject. Construction builds and shows the dialog, then
 * initVariable fills the fields from the given filter and wires the pickers and buttons. Every
 * picker writes into newFilter, which is the same Filter object the caller passed in, so edits
 * change that object before anything is saved. Save validates the dates, stores newFilter on the
 * SocialHandler singleton and emits true, while cancel clears a stored filter and emits false only
 * when one existed.
 */
package pack.example.edward.book.Activities.Social.Event.Filter

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import com.example.edward.book.R

import io.reactivex.subjects.PublishSubject

import java.util.Calendar
import java.util.Date

import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.Filter
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayMounthYear

class FilterVC(context: Context, result: PublishSubject<Boolean>, filter: Filter) {

    private lateinit var myPickerView: View
    /**
     * The placeholder array sized to typeEventList is replaced in init by initCategoryList(), so
     * its contents are never read.
     */
    var allCategory: Array<String> = Array(SocialHandler.getInstance().typeEventList.size) { _ ->"" }
    var currentContext: Context
    var dialog: Dialog
    var result: PublishSubject<Boolean>
    var newFilter: Filter

    init {
        allCategory = SocialHandler.getInstance().initCategoryList()
        currentContext = context
        this.result = result
        newFilter = filter

        // The dialog cannot be cancelled by back or outside touches, so only the cancel and save
        // buttons close it.
        dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.content_filter_vc)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        // Runs after setContentView because every findViewById below needs the layout to be set.
        initVariable(filter)
    }

    fun initVariable(currentFilter: Filter) {
        // The city text is cleared first so that the append below replaces the text instead of
        // adding to it.
        dialog.findViewById<EditText>(R.id.filterCityTxt).text.clear()
        if (currentFilter.city != null) {
            dialog.findViewById<EditText>(R.id.filterCityTxt).text.append(currentFilter.city)
        }
        // Type and date labels are overwritten only when the filter holds a value; otherwise the
        // layout's own text stays.
        if (currentFilter.type != null) {
            dialog.findViewById<TextView>(R.id.filterTypeTxt).text = currentFilter.type!!.type
        }
        if (currentFilter.startDate != null) {
            dialog.findViewById<TextView>(R.id.filterStartDateText).text =
                getDayMounthYear(currentFilter.startDate!!)
        }
        if (currentFilter.endDate != null) {
            dialog.findViewById<TextView>(R.id.filterEndDateTxt).text =
                getDayMounthYear(currentFilter.endDate!!)
        }
        dialog.findViewById<EditText>(R.id.filterCityTxt).clearFocus()
        setStartDatePiker()
        setEndDatePiker()
        setEventCategoryPiker()
        dialog.findViewById<Button>(R.id.filterCancelPickerBtn).setOnClickListener {
            // With no stored filter, cancel only closes the dialog and emits nothing; otherwise it
            // drops the stored filter and emits false.
            if (SocialHandler.getInstance().filter == null) {
                dismissDialog()
            } else {
                SocialHandler.getInstance().filter = null
                this.result.onNext(false)
                dismissDialog()
            }
        }
        dialog.findViewById<Button>(R.id.filterSavePickerBtn).setOnClickListener {
            // City is copied before validation, so a failed save still leaves it changed in
            // newFilter; an empty field gives "" rather than null.
            newFilter.city = dialog.findViewById<EditText>(R.id.filterCityTxt).text.toString()
            if (validateField()) {
                SocialHandler.getInstance().filter = newFilter
                this.result.onNext(true)
                dismissDialog()
            }
        }
    }

    fun dismissDialog() {
        // Dismissal is skipped when the dialog is not showing, and any exception from dismiss is
        // printed, not rethrown.
        if (this.dialog.isShowing) {
            try {
                this.dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setStartDatePiker() {
        // cal is shared by the listener and by showDatePicker, so reopening the picker starts on
        // the last chosen date, or today when none is set.
        val cal = Calendar.getInstance()
        cal.time = Date()
        if (newFilter.startDate != null)
            cal.time = newFilter.startDate

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Only year, month and day are changed, so the time of day is kept from now or from
            // the earlier date: picking 5 March at 14:30 stores 5 March 14:30.
            newFilter.startDate = Date()
            newFilter.startDate!!.time = cal.time.time
            dialog.findViewById<TextView>(R.id.filterStartDateText).text = getDayMounthYear(cal)
        }

        val showDatePicker: () -> Unit = fun() {
            // A new picker is built on each click, seeded with cal's zero-based month as
            // DatePickerDialog expects.
            DatePickerDialog(
                currentContext, AlertDialog.THEME_HOLO_LIGHT, dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        dialog.findViewById<LinearLayout>(R.id.filterStartDatePicker).setOnClickListener {
            showDatePicker()
        }
        dialog.findViewById<TextView>(R.id.filterStartDateText).setOnClickListener {
            showDatePicker()
        }
    }

    /**
     * Same scheme as the start picker, writing endDate and the end label instead.
     */
    private fun setEndDatePiker() {
        val cal = Calendar.getInstance()
        cal.time = Date()
        if (newFilter.endDate != null) {
            cal.time = newFilter.endDate
        }
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            newFilter.endDate = Date()
            newFilter.endDate!!.time = cal.time.time
            dialog.findViewById<TextView>(R.id.filterEndDateTxt).text = getDayMounthYear(cal)
        }

        val showDatePicker: () -> Unit = fun() {
            DatePickerDialog(
                currentContext, AlertDialog.THEME_HOLO_LIGHT, dateSetListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        dialog.findViewById<LinearLayout>(R.id.filterEndDatePicker).setOnClickListener {
            showDatePicker()
        }
        dialog.findViewById<TextView>(R.id.filterEndDateTxt).setOnClickListener {
            showDatePicker()
        }
    }

    private fun setEventCategoryPiker() {
        lateinit var categoryDialog: AlertDialog
        var myNumberPiker: NumberPicker
        val builder = AlertDialog.Builder(currentContext)
        val inflater = LayoutInflater.from(currentContext)
        // The view and categoryDialog are built once here and reused by every click that opens the
        // category picker.
        myPickerView = inflater.inflate(R.layout.dialog_picker_view, null)
        builder.setView(myPickerView)

        myNumberPiker = myPickerView.findViewById<NumberPicker>(R.id.numberPickerView)
        // coerceAtLeast keeps maxValue from going below minValue when the list is empty; three
        // categories give the range 0..2.
        myNumberPiker.maxValue = (allCategory.size - 1).coerceAtLeast(0)
        myNumberPiker.minValue = 0
        myNumberPiker.wrapSelectorWheel = false
        if (allCategory.isNotEmpty()) {
            // Labels are set only when there are categories, since the picker would otherwise show
            // bare numbers.
            myNumberPiker.displayedValues = allCategory
        }
        categoryDialog = builder.create()

        dialog.findViewById<LinearLayout>(R.id.filterTypePicker).setOnClickListener {
            categoryDialog.show()
        }
        dialog.findViewById<TextView>(R.id.filterTypeTxt).setOnClickListener {
            categoryDialog.show()
        }
        myPickerView.findViewById<Button>(R.id.customOkPickerBtn).setOnClickListener {
            // The picker value indexes straight into allCategory; with no categories, OK only
            // closes the picker.
            if (allCategory.isNotEmpty()) {
                dialog.findViewById<TextView>(R.id.filterTypeTxt).text =
                    allCategory[myNumberPiker.value]
                updateCategory(allCategory[myNumberPiker.value])
            }
            categoryDialog.cancel()
        }
        myPickerView.findViewById<Button>(R.id.customCancelPickerBtn)
            .setOnClickListener { categoryDialog.cancel() }
    }

    /**
     * Matches names case-insensitively; with duplicate names the last match wins, and no match
     * leaves newFilter.type unchanged.
     */
    fun updateCategory(newCat: String?) {
        if (newCat != null) {
            for (typeEvent in SocialHandler.getInstance().typeEventList) {
                if (newCat.toLowerCase() == typeEvent.type!!.toLowerCase()) {
                    newFilter.type = typeEvent
                }
            }
        }
    }

    /**
     * Dates must be set together or not at all, and the start may not come after the end.
     */
    private fun validateField() : Boolean{
        if (newFilter.startDate != null || newFilter.endDate != null) {
            if (newFilter.startDate == null) {
                SocialNetworkAvertVC(currentContext, "Completați data de început!")
                return false
            }
            if (newFilter.endDate == null) {
                SocialNetworkAvertVC(currentContext, "Completați data de final!")
                return false
            }
        }

        if (newFilter.startDate != null && newFilter.endDate != null) {
            // Compares full millisecond values, so on the same day a start picked at 16:00 and an
            // end picked at 09:00 fail, because each keeps its own time of day.
            if (newFilter.startDate!!.time > newFilter.endDate!!.time) {
                SocialNetworkAvertVC(currentContext, "Data de final trebuie să fie mai mare decât cea de început!")
                return false
            }
        }
        return true
    }
}
