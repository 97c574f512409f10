/*
 * Runs a registration screen: it wires the button clicks, builds two number-picker dialogs for
 * birth year and country, and collects a profile photo from the camera or the gallery. Text fields
 * are copied into the RegisterVM in vm only when the register button is pressed. Birth year,
 * country and photo are pushed into vm as soon as they are chosen. Screens launched from here
 * report back through onActivityResult, which dispatches on the request code. setView must run
 * from onCreate before any click, because it creates the dialogs and the CompositeDisposable that
 * onDestroy disposes.
 */
package pack.example.edward.book.Activities.Social.Register

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.Calendar

import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Models.Social.CustomPhoto
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getDayMounthYear

class RegisterVC : AppCompatActivity() {

    /**
     * Request code for RegisterStep2VC. When that screen returns RESULT_OK, this activity finishes
     * as well.
     */
    val closeStackActivity = 123
    /**
     * Request code for both terms links. It is distinct from 0, 1 and 123, so the branches in
     * onActivityResult never overlap.
     */
    val termsResponse = 333
    var vm = RegisterVM()
    private lateinit var myPickerView : View
    private lateinit var alertDialog: AlertDialog
    private lateinit var alertDialogYear: AlertDialog
    /**
     * Carries the photo-source choice from the SocialAvertVC dialog to alertSubscriber. The
     * subscriber reads true as gallery and false as camera.
     */
    private var alertSubject = PublishSubject.create<Boolean>()
    private lateinit var compositeDisposable: CompositeDisposable

    companion object {
        private const val REQUEST_TAKE_PHOTO = 0
        private var REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    /**
     * Read only by updateDateInView, which copies its time into vm.birthdate.
     */
    var cal: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register)
        setView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // compositeDisposable is lateinit and is assigned in setView, so this relies on onCreate
        // having reached setView.
        compositeDisposable.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored entirely, so the terms box stays as it was and
        // no photo is set.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == closeStackActivity){
                this.finish()
            }
            if(requestCode == termsResponse){
                val termsRadioBtn : CheckBox = findViewById(R.id.termsRegisterRadioBtn)
                termsRadioBtn.isChecked = true
            }else if(requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
                onSelectFromGalleryResult(data)
            }else if(requestCode == REQUEST_TAKE_PHOTO) {
                onCaptureImageResult(data)
            }
        }
    }

    private fun setView() {
        setBtnAction()
        setDatePiker()
        setCountryPiker()

        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(alertSubscriber())
    }

    private fun setBtnAction() {
        findViewById<TextView>(R.id.registerGoCondition).setOnClickListener {
            this.startActivityForResult(Intent(this, TermsConditionsVC::class.java), termsResponse)
        }
        findViewById<TextView>(R.id.registerGoTerms).setOnClickListener {
            this.startActivityForResult(Intent(this, TermsConditionsVC::class.java), termsResponse)
        }
        findViewById<RelativeLayout>(R.id.profileRegisterPictureView).setOnClickListener {
            // The subject is handed to the dialog so that its choice reaches alertSubscriber,
            // which launches the camera or the gallery.
            SocialAvertVC(this,alertSubject,"Selecta\u021bi o op\u021biune!","CAMERA","GALERIE",BtnType.fillGreen,
                BtnType.fillGreen)
        }
        findViewById<Button>(R.id.registerNewUserBtn).setOnClickListener {
            // Text fields are snapshotted here rather than on each edit, so vm only sees what the
            // fields hold at the moment of the click.
            initVmVariable()
            vm.register({
                // The closeStackActivity code means a RESULT_OK from step 2 also finishes this
                // screen, through onActivityResult.
                this.startActivityForResult(Intent(this, RegisterStep2VC::class.java), closeStackActivity)
            }){
                // The failure lambda receives a message and shows it in a SocialNetworkAvertVC.
                msg -> SocialNetworkAvertVC(this,msg)
            }
        }
        findViewById<Button>(R.id.cancelRegisterBtn).setOnClickListener {
            this.finish()
        }
        findViewById<TextView>(R.id.termsRegisterBtn).setOnClickListener {
            val termsRadioBtn : CheckBox = findViewById(R.id.termsRegisterRadioBtn)
            // Tapping the label toggles the box, whereas returning from the terms screens with
            // RESULT_OK only ever sets it to checked.
            termsRadioBtn.isChecked = !termsRadioBtn.isChecked
        }
    }

    internal fun initVmVariable(){
        // Birth year, country and photo are not read here, because the picker OK buttons and image
        // handlers have already stored them in vm.
        val termsRadioBtn : CheckBox = findViewById(R.id.termsRegisterRadioBtn)
        vm.checkTerms = termsRadioBtn.isChecked
        vm.email = findViewById<EditText>(R.id.registerEmailEditText).text.toString()
        vm.firstName = findViewById<EditText>(R.id.registerFirstNameEditText).text.toString()
        vm.lastName = findViewById<EditText>(R.id.registerLastNameEditText).text.toString()
        vm.phone = findViewById<EditText>(R.id.registerPhoneEditText).text.toString()
        vm.county = findViewById<EditText>(R.id.registerCountyEditText).text.toString()
        vm.locality = findViewById<EditText>(R.id.registerLocalityEditText).text.toString()
        vm.other = findViewById<EditText>(R.id.registerOtherEditText).text.toString()
    }

    private fun setDatePiker() {
        val builder = AlertDialog.Builder(this)
        // The listeners below are attached to this inflated view before setCountryPiker reassigns
        // myPickerView, so each dialog keeps its own buttons.
        myPickerView = layoutInflater.inflate(R.layout.dialog_picker_view, null)
        builder.setView(myPickerView)

        val numberPicker = myPickerView.findViewById<NumberPicker>(R.id.numberPickerView)
        // Clamps to 0 when the list is empty, because a size of 0 would give -1. For example, 80
        // years gives a maxValue of 79.
        val lastYearIndex = if (vm.getAllYears().size - 1 < 0) 0 else vm.getAllYears().size - 1
        numberPicker.maxValue = lastYearIndex
        numberPicker.minValue = 0
        // preselect the year 20 entries before the last one
        numberPicker.value = lastYearIndex - 20
        numberPicker.wrapSelectorWheel = false
        // displayedValues is set only for a non-empty list, so an empty list leaves the wheel
        // showing plain indices.
        if(vm.getAllYears().size>0){
            numberPicker.displayedValues = vm.getAllYears()
        }

        alertDialogYear = builder.create()

        findViewById<LinearLayout>(R.id.registerBirthdateView).setOnClickListener {
            alertDialogYear.show()
        }


        myPickerView.findViewById<Button>(R.id.customOkPickerBtn).setOnClickListener {
            var dateTextView = findViewById<TextView>(R.id.registerBirthdateTxt)
            // The picker value is an index into getAllYears, so the label and vm receive the same
            // year string.
            dateTextView.text = vm.getAllYears()[numberPicker.value]
            vm.updateBirthdate( vm.getAllYears()[numberPicker.value])
            alertDialogYear.cancel()
        }


        myPickerView.findViewById<Button>(R.id.customCancelPickerBtn).setOnClickListener{alertDialogYear.cancel()}
    }

    private fun updateDateInView() {
        vm.birthdate.time = cal.time.time
        var dateTextView = findViewById<TextView>(R.id.registerBirthdateTxt)
        dateTextView.text = getDayMounthYear(cal)
    }

    private fun setCountryPiker() {
        val builder = AlertDialog.Builder(this)
        myPickerView = layoutInflater.inflate(R.layout.dialog_picker_view, null)
        builder.setView(myPickerView)

        val numberPicker = myPickerView.findViewById<NumberPicker>(R.id.numberPickerView)
        val lastCountryIndex = vm.getAllCountry().size - 1
        // Same clamping as the year picker. For example, an empty country list gives a range of
        // 0..0 instead of a max of -1.
        numberPicker.maxValue = if (lastCountryIndex < 0) 0 else lastCountryIndex
        numberPicker.minValue = 0
        numberPicker.wrapSelectorWheel = false
        if(vm.getAllCountry().size>0){
            numberPicker.displayedValues = vm.getAllCountry()
        }


        alertDialog = builder.create()


        findViewById<LinearLayout>(R.id.registerCountryView).setOnClickListener {
            showCountryPicker()
        }


        myPickerView.findViewById<Button>(R.id.customOkPickerBtn).setOnClickListener {
            val pos = numberPicker.value
            // Guards the lookup so that, with an empty list, pressing OK only closes the dialog
            // and leaves the label and vm unchanged.
            if(pos<vm.getAllCountry().size && pos >= 0 && vm.getAllCountry().size > 0){
                val countryTextView = findViewById<TextView>(R.id.registerCountryTxt)
                countryTextView.text = vm.getAllCountry()[pos]
                vm.updateCountry(vm.getAllCountry()[pos])
            }
            alertDialog.cancel()
        }


        myPickerView.findViewById<Button>(R.id.customCancelPickerBtn).setOnClickListener{alertDialog.cancel()}
    }

    fun showCountryPicker() {
        alertDialog.show()
    }


    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // If no installed app handles the intent, nothing is launched and the tap has no effect.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(this.packageManager) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    private fun onCaptureImageResult(data: Intent?) {
        if (data != null) {
            // With no output URI given, the camera app returns a small bitmap under the "data"
            // extra, and that thumbnail is what gets stored.
            val thumbnail = data.extras!!.get("data") as Bitmap
            // The same compressed bitmap feeds both profileImg and localPhoto, and setProfileImage
            // displays localPhoto.
            val compressBitmap = SocialHandler.instance.compressImg(thumbnail, Bitmap.CompressFormat.JPEG,25)
            vm.profileImg = CustomPhoto(compressBitmap)
            vm.localPhoto = compressBitmap
            setProfileImage()
        }

    }

    private fun onSelectFromGalleryResult(data: Intent?) {
        if (data != null) {
            try {
                // Loads the bitmap from the returned content URI. An IOException is only printed,
                // so the previous photo stays in place.
                val bitmap = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
                val compressBitmap = SocialHandler.instance.compressImg(bitmap, Bitmap.CompressFormat.JPEG,25)
                vm.profileImg = CustomPhoto(compressBitmap)
                vm.localPhoto = compressBitmap
                setProfileImage()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setProfileImage(){
        // The placeholder drawable is shown until Glide has the bitmap loaded into the circular
        // view.
        Glide.with(this)
            .load(vm.localPhoto)
            .apply(RequestOptions()
                .placeholder(R.drawable.social_default_user))
            .into(findViewById<CircleImageView>(R.id.registerProfileImg))
    }

    private fun alertSubscriber () : Disposable{
        // The returned Disposable is added to compositeDisposable in setView, so the subscription
        // ends in onDestroy.
        return alertSubject.subscribe(object : Consumer<Boolean> {
            override fun accept(fromGallery: Boolean) {
                if(fromGallery){
                    selectImageInAlbum()
                }else{
                    takePhoto()
                }
            }
        })
    }
}
