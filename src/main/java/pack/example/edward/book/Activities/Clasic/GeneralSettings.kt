/*
 * Shows a settings screen that edits the SettingsModel held in BookSingleton and a set of
 * GenderType filters, then writes both back when the user leaves. onCreate fills the fields,
 * builds one CheckBox per GenderType and wires click listeners on paired radio buttons. Each
 * listener flips its pair through setGroupRadioBtn and updates the matching SettingsModel flag at
 * once. Checkbox state is read only on exit, in pressSaveBtnAction, which stores the selected
 * types in BookSingleton, publishes the settings, saves them to shared preferences and finishes
 * the activity. Both the back arrow in the bar and the system back key go through that save path.
 */
package pack.example.edward.book.Activities.Clasic

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import com.example.edward.book.R

import kotlinx.android.synthetic.main.activity_general_settings.*

import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.BookSingleton
import pack.example.edward.book.Models.GenderType
import pack.example.edward.book.Models.SettingsModel
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Utility

/**
 * Keeps the editable settings and filter state in fields so that listeners registered in onCreate
 * can change them until the screen saves on exit.
 */
class GeneralSettings : AppCompatActivity() {

    /**
     * Types whose checkboxes should be checked. It starts as the list from BookSingleton, becomes
     * an empty list on reset, and is rebuilt from the checkboxes on save.
     */
    var allGenderSelected = mutableListOf<GenderType>()
    /**
     * createRadioButtons fills this with thirteen entries built from indices 0 to 12, and one
     * checkbox is made per entry.
     */
    val allGender = mutableListOf<GenderType>()
    /**
     * Checkboxes created for allGender, in the same order as they are added to the layout.
     */
    var allFilterView = mutableListOf<CheckBox>()
    /**
     * This default instance stays in use only when BookSingleton has no current settings value.
     * Every listener writes into this object.
     */
    var settings = SettingsModel()
    /**
     * Stays zero until setView reads the theme text color, so it must be set before any checkbox
     * or radio button is tinted.
     */
    var tintColor = 0

    /**
     * Order matters here. setView loads the settings, sets tintColor and builds the checkboxes
     * before the remaining listener setup calls run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_settings)
        setView()
        actionBtns()
        setSearchBtn()
        setSyncBtn()
    }

    private fun setView() {
        // When the current value is null, the default SettingsModel is kept.
        BookSingleton.instance.curentSettings.value?.let {
            settings = it
        }
        allGenderSelected = BookSingleton.instance.allGenderSelected
        tintColor = ContextCompat.getColor(this, R.color.textDayTheme)
        settingsActivityBar.findViewById<TextView>(R.id.titleSimpleNavBar).text = "SET\u0102RI"
        // While the initial download is still running, the loader is shown and handed to
        // SocialHandler, which keeps a reference to it.
        if (!SocialHandler.instance.finishDownload) {
            settings_loader_id.visibility = View.VISIBLE
            SocialHandler.instance.loaderView = settings_loader_id
        }
        // The checkboxes must exist before setRadioButtonsSelected can check the saved types,
        // because it walks the layout's children.
        createRadioButtons()
        setRadioButtonsSelected()
        setRadioBtns()
        setSortBtn()
    }

    /**
     * The back key runs the same save as the back arrow, and pressSaveBtnAction ends with
     * finish().
     */
    override fun onBackPressed() {
        super.onBackPressed()
        pressSaveBtnAction()
    }

    private fun actionBtns() {
        settingsActivityBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener {
            pressSaveBtnAction()
        }
        // Without a network connection only an alert is shown. Otherwise the loader is made
        // visible and passed, together with true, to getAllContentFromServer.
        settings_manual_sync_btn.setOnClickListener {
            if (!Utility.isNetworkAvailable(this)) {
                SocialNetworkAvertVC(this, "Verifica\u021bi conexiunea la internet!")
            } else {
                settings_loader_id.visibility = View.VISIBLE
                SocialHandler.instance.getAllContentFromServer(true, settings_loader_id)
            }
        }
        // Clears the checkmarks on screen only. BookSingleton keeps its old list until the save
        // path rebuilds it from the checkboxes.
        settingsSortByGendeResetBtn.setOnClickListener {
            allGenderSelected = mutableListOf<GenderType>()
            setRadioButtonsSelected()
        }
        setThemeBtn()
    }

    /**
     * Reads the checkbox state first so that BookSingleton.allGenderSelected is current before the
     * settings are published. The gender selection itself is not among the keys written to
     * preferences.
     */
    private fun pressSaveBtnAction() {
        checkRadioButtonsSelected()
        // Publishes the edited settings through onNext, then raises the
        // resetCurrentSettingsForSearchInContent flag on every save.
        BookSingleton.instance.curentSettings.onNext(settings)
        BookSingleton.instance.resetCurrentSettingsForSearchInContent = true
        saveOfflineSettings()
        finish()
    }

    private fun createRadioButtons() {

        allFilterView = mutableListOf<CheckBox>()

        // The range is inclusive, so thirteen types are built, for indices 0 through 12.
        for (i in (0..12)) {

            allGender.add(GenderType.Chemare.build(i))
        }

        // Each checkbox's label is its type's description. That label is the only link
        // checkRadioButtonsSelected and setRadioButtonsSelected use to map a checkbox back to its
        // type.
        for (genderType in allGender) {
            val view = CheckBox(this)
            view.text = genderType.description()
            view.isChecked = false
            view.setTextColor(tintColor)
            // buttonTintList needs API 21, so older devices get the tint through
            // CompoundButtonCompat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(view, ColorStateList.valueOf(tintColor));//Set the color tint here
            } else {
                view.buttonTintList = ColorStateList.valueOf(tintColor);//Set the color tint here
            }
            view.textSize = 15F
            allFilterView.add(view)
            settingsSortByGenderView.addView(view)
        }
    }

    /**
     * Rebuilds the selection from scratch by comparing each checked box's text with the
     * description of each named GenderType. A checked box whose text matches none of them adds
     * nothing, and the resulting list follows the layout's child order.
     */
    private fun checkRadioButtonsSelected() {
        allGenderSelected = mutableListOf<GenderType>()
        // Children of the layout that are not CheckBox views are skipped.
        for (i in 0 until settingsSortByGenderView.childCount) {
            val linearView = settingsSortByGenderView.getChildAt(i)
            if (linearView is CheckBox) {
                if (linearView.isChecked) {
                    when (linearView.getText()) {
                        GenderType.Diverse.description() -> {
                            allGenderSelected.add(GenderType.Diverse)
                        }
                        GenderType.Slava.description() -> {
                            allGenderSelected.add(GenderType.Slava)
                        }
                        GenderType.Rugaciune.description() -> {
                            allGenderSelected.add(GenderType.Rugaciune)
                        }
                        GenderType.Chemare.description() -> {
                            allGenderSelected.add(GenderType.Chemare)
                        }
                        GenderType.PredareLegamant.description() -> {
                            allGenderSelected.add(GenderType.PredareLegamant)
                        }
                        GenderType.ImbarbatareMultumire.description() -> {
                            allGenderSelected.add(GenderType.ImbarbatareMultumire)
                        }
                        GenderType.Psalmi.description() -> {
                            allGenderSelected.add(GenderType.Psalmi)
                        }
                        GenderType.Maica.description() -> {
                            allGenderSelected.add(GenderType.Maica)
                        }
                        GenderType.CopiiTTineret.description() -> {
                            allGenderSelected.add(GenderType.CopiiTTineret)
                        }
                        GenderType.Colinde.description() -> {
                            allGenderSelected.add(GenderType.Colinde)
                        }
                        GenderType.PatimiInviere.description() -> {
                            allGenderSelected.add(GenderType.PatimiInviere)
                        }
                        GenderType.NuntiAniversari.description() -> {
                            allGenderSelected.add(GenderType.NuntiAniversari)
                        }
                        GenderType.Inmormantare.description() -> {
                            allGenderSelected.add(GenderType.Inmormantare)
                        }
                    }
                }
            }
        }
        // Replaces the list in BookSingleton with the newly built one.
        BookSingleton.instance.allGenderSelected = allGenderSelected
    }

    /**
     * First unchecks every box, then checks each box whose text equals the description of a type
     * in allGenderSelected. An empty selection therefore leaves all boxes unchecked.
     */
    private fun setRadioButtonsSelected() {
        for (i in 0 until settingsSortByGenderView.childCount) {
            val linearView = settingsSortByGenderView.getChildAt(i)
            if (linearView is CheckBox) {
                linearView.setChecked(false)
            }
        }
        for (i in 0 until settingsSortByGenderView.childCount) {
            val linearView = settingsSortByGenderView.getChildAt(i)
            if (linearView is CheckBox) {
                for (genderType in allGenderSelected) {
                    if (linearView.getText() == genderType.description()) {
                        linearView.setChecked(true)
                    }
                }
            }
        }
    }

    /**
     * Brings each pair in line with the loaded settings, checking the first button when the passed
     * flag is true. For example, with isNightTheme true the day button ends up unchecked and the
     * night button checked.
     */
    private fun setRadioBtns() {

        setGroupRadioBtn(settings_day_theme_radio_btn, settings_night_theme_radio_btn, !settings.isNightTheme)
        setGroupRadioBtn(settings_content_search_radio_btn, settings_title_search_radio_btn, settings.searchInContent)

        setGroupRadioBtn(settings_alfabetic_sort_radio_btn, settings_numeric_sort_radio_btn, settings.isSorted)
        setGroupRadioBtn(settings_automatic_sync_radio_btn, settings_manual_sync_radio_btn, settings.isAutoUpdate)

    }

    /**
     * Both the row view and the radio button itself get a listener, so a tap on either one selects
     * the option and updates the setting immediately.
     */
    private fun setThemeBtn() {
        settings_day_theme_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_day_theme_radio_btn, settings_night_theme_radio_btn, true)
            settings.isNightTheme = false
        }
        settings_day_theme_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_day_theme_radio_btn, settings_night_theme_radio_btn, true)
            settings.isNightTheme = false
        }
        settings_night_theme_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_day_theme_radio_btn, settings_night_theme_radio_btn, false)
            settings.isNightTheme = true
        }
        settings_night_theme_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_day_theme_radio_btn, settings_night_theme_radio_btn, false)
            settings.isNightTheme = true
        }
    }

    /**
     * Alphabetic sort maps to isSorted true and numeric sort to false, using the same
     * row-and-button listener pattern as the theme pair.
     */
    private fun setSortBtn() {
        settings_alfabetic_sort_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_alfabetic_sort_radio_btn, settings_numeric_sort_radio_btn, true)
            settings.isSorted = true
        }
        settings_alfabetic_sort_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_alfabetic_sort_radio_btn, settings_numeric_sort_radio_btn, true)
            settings.isSorted = true
        }
        settings_numeric_sort_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_alfabetic_sort_radio_btn, settings_numeric_sort_radio_btn, false)
            settings.isSorted = false
        }
        settings_numeric_sort_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_alfabetic_sort_radio_btn, settings_numeric_sort_radio_btn, false)
            settings.isSorted = false
        }
    }

    /**
     * Content search maps to searchInContent true and title search to false.
     */
    private fun setSearchBtn() {
        settings_content_search_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_content_search_radio_btn, settings_title_search_radio_btn, true)
            settings.searchInContent = true
        }
        settings_content_search_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_content_search_radio_btn, settings_title_search_radio_btn, true)
            settings.searchInContent = true
        }
        settings_title_search_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_content_search_radio_btn, settings_title_search_radio_btn, false)
            settings.searchInContent = false
        }
        settings_title_search_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_content_search_radio_btn, settings_title_search_radio_btn, false)
            settings.searchInContent = false
        }
    }

    /**
     * Automatic sync maps to isAutoUpdate true and manual sync to false. This choice is separate
     * from the manual sync button wired in actionBtns.
     */
    private fun setSyncBtn() {
        settings_automatic_sync_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_automatic_sync_radio_btn, settings_manual_sync_radio_btn, true)
            settings.isAutoUpdate = true
        }
        settings_automatic_sync_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_automatic_sync_radio_btn, settings_manual_sync_radio_btn, true)
            settings.isAutoUpdate = true
        }
        settings_manual_sync_radio_view.setOnClickListener {
            setGroupRadioBtn(settings_automatic_sync_radio_btn, settings_manual_sync_radio_btn, false)
            settings.isAutoUpdate = false
        }
        settings_manual_sync_radio_btn.setOnClickListener {
            setGroupRadioBtn(settings_automatic_sync_radio_btn, settings_manual_sync_radio_btn, false)
            settings.isAutoUpdate = false
        }
    }


    /**
     * Re-tints both buttons with tintColor on every call, then checks exactly one of them:
     * firstBtn when selectedFirst is true, secondBtn otherwise.
     */
    private fun setGroupRadioBtn(firstBtn: RadioButton, secondBtn: RadioButton, selectedFirst: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CompoundButtonCompat.setButtonTintList(firstBtn, ColorStateList.valueOf(tintColor));//Set the color tint here
            CompoundButtonCompat.setButtonTintList(secondBtn, ColorStateList.valueOf(tintColor));//Set the color tint here
        } else {
            firstBtn.buttonTintList = ColorStateList.valueOf(tintColor);//Set the color tint here
            secondBtn.buttonTintList = ColorStateList.valueOf(tintColor);//Set the color tint here
        }
        firstBtn.isChecked = selectedFirst
        secondBtn.isChecked = !selectedFirst
    }

    /**
     * Removes every key in the preferences file and then writes the eight settings values, so any
     * other key stored in that file is lost.
     */
    private fun saveOfflineSettings() {
        val sharedpreferences = applicationContext.getSharedPreferences(Utility.MyPREFERENCES, Context.MODE_PRIVATE)
        val editor = sharedpreferences.edit()
        // The clear is applied on its own before the puts, and the values put afterwards are
        // written by the final commit.
        editor.clear()
        editor.apply()
        editor.putBoolean(Utility.Sort, settings.isSorted)
        editor.putFloat(Utility.TextSize, settings.sizeText)
        editor.putInt(Utility.CurrentBook, settings.selectedBook)
        editor.putInt(Utility.AnimationIndex, settings.animationIndex)
        editor.putBoolean(Utility.AutomaticUpdate, settings.isAutoUpdate)
        editor.putBoolean(Utility.SearchInContent, settings.searchInContent)
        editor.putBoolean(Utility.ThemeApp, settings.isNightTheme)
        editor.putBoolean(Utility.Autologin, settings.autologin)
        // commit writes synchronously, so the values are stored before finish() runs.
        editor.commit()
    }
}
