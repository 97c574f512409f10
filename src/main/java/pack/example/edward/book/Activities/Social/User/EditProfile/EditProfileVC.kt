/*
 * Runs the profile-editing screen for either the signed-in user or another user chosen for
 * editing, with all form state held in an EditProfileVM. getIntentExtra builds the view model
 * first, and only when a user exists does setView fill the form, build the year and country picker
 * dialogs and wire the buttons. Picker choices are pushed into the view model at once, while text
 * fields are copied into it only when saving. Photo choice goes through alertSubject to the camera
 * or gallery, and the result comes back through onActivityResult as a compressed bitmap that
 * replaces the shown image.
 */
package pack.example.edward.book.Activities.Social.User.EditProfile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.example.edward.book.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_edit_profile.*
import kotlinx.android.synthetic.main.dialog_picker_view.view.*

import pack.example.edward.book.Activities.LoaderVC
import pack.example.edward.book.Activities.Social.BtnType
import pack.example.edward.book.Activities.Social.SocialAvertVC
import pack.example.edward.book.Activities.Social.SocialNetworkAvertVC
import pack.example.edward.book.Activities.Social.User.EditProfile.RasswordReset.PasswordResetVC
import pack.example.edward.book.Models.Social.CustomPhoto
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.getYear
import pack.example.edward.book.Models.Util.presentActivity
import pack.example.edward.book.Models.Util.Screen

class EditProfileVC : AppCompatActivity() {

    /**
     * Handed to each SocialAvertVC; alertSubscriber maps a true emission to the gallery and false
     * to the camera.
     */
    private var alertSubject = PublishSubject.create<Boolean>()
    private lateinit var alertDialog: AlertDialog
    /**
     * Reassigned by setCountryPiker after setDatePiker, so it ends up holding the country dialog's
     * view; each dialog's buttons were wired to their own inflated view before that happens.
     */
    private lateinit var myPickerView: View
    private lateinit var alertDialogYear: AlertDialog
    lateinit var vm : EditProfileVM
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var loader : LoaderVC

    companion object {
        /**
         * Both request codes are matched in onActivityResult to route the returned intent to the
         * right handler.
         */
        private val REQUEST_TAKE_PHOTO = 0
        private var REQUEST_SELECT_IMAGE_IN_ALBUM = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        getIntentExtra()
    }

    override fun onDestroy() {
        super.onDestroy()
        // vm is assigned on every branch of getIntentExtra, so it is always initialized here,
        // unlike the composite below.
        vm.disposeComposite.dispose()
        // setView is skipped when no user is available, so the composite may not exist
        if (::compositeDisposable.isInitialized) {
            compositeDisposable.dispose()
        }
    }

    fun getIntentExtra() {
        // The extra defaults to 0 when absent; a matching id edits SocialHandler's userForEdit
        // with isThisUser false, and anything else edits thisUser with true.
        if (intent.getIntExtra("Activity", 0) == Screen.EditUserProfile.id) {
            if (SocialHandler.instance.userForEdit != null) {
                vm = EditProfileVM(this, SocialHandler.instance.userForEdit!!, false)
                setView()
            } else {
                // With no user, an empty User backs the view model and setView is skipped, so the
                // form stays unfilled, no listeners are set and loader is never created.
                vm = EditProfileVM(this, User(), false)
            }
        } else {
            if (SocialHandler.instance.thisUser != null) {
                vm = EditProfileVM(this, SocialHandler.instance.thisUser!!, true)
                setView()
            } else {
                vm = EditProfileVM(this, User(), true)
            }
        }
    }

    private fun setView() {

        loader = LoaderVC(this)

        // Password reset is offered only when editing one's own profile.
        if (!vm.isThisUser) {
            resetPasswordBtn.visibility = View.GONE
        } else {
            resetPasswordBtn.visibility = View.VISIBLE
        }

        val backBar = editProfileActivityBar
        val titleBar = backBar.findViewById<TextView>(R.id.titleSimpleNavBar)
        titleBar.text = "EDITARE PROFIL"

        // Holds the alertSubject subscription for the life of the activity; onDestroy disposes it.
        compositeDisposable = CompositeDisposable()
        compositeDisposable.add(alertSubscriber())

        userMailTextView.text = vm.user.email

        setProfileImg()

        // append adds to whatever text the EditText already holds rather than replacing it.
        editProfileFirstNameEditText.text.append(vm.firstName)
        editProfileLastNameEditText.text.append(vm.lastName)
        editProfilePhoneEditText.text.append(vm.phone)
        editProfileBirthdateEditText.text = getYear(vm.birthdate)
        editProfileCountryEditText.text = vm.adress.country.name
        editProfileCountyEditText.text.append(vm.adress.city)
        editProfileLocalityEditText.text.append(vm.adress.locality)
        if (vm.adress.other != null) {
            editProfileOtherEditText.text.append(vm.adress.other)
        }

        setDatePiker()
        setCountryPiker()
        setBtnAction()
    }

    /**
     * A freshly picked local bitmap wins over the stored URL; with neither, the view keeps its
     * current image.
     */
    private fun setProfileImg() {
        if (vm.localPhoto != null) {
            Glide
                    .with(this)
                    .load(vm.localPhoto)
                    .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                    .into(profileUserImg)
        } else if (!vm.image.url.isBlank()) {
            Glide
                    .with(this)
                    .load(vm.image.url)
                    .apply(RequestOptions().placeholder(R.drawable.social_default_user))
                    .into(profileUserImg)
        }
    }

    private fun setDatePiker() {
        val builder = AlertDialog.Builder(this)
        myPickerView = layoutInflater.inflate(R.layout.dialog_picker_view, null)
        builder.setView(myPickerView)
        val pickerYearView = myPickerView.numberPickerView

        var maxValue: Int? = null


        // The picker works on indexes into vm.allYears: for 100 years the range is 0..99 and the
        // preselected index is 79; an empty list gives -1, clamped to 0 below.
        maxValue = vm.allYears.size - 1

        if (maxValue < 0) {
            maxValue = 0
        }

        pickerYearView.maxValue = maxValue
        pickerYearView.minValue = 0

        // preselect the year 20 entries before the last one
        pickerYearView.value = maxValue - 20


        pickerYearView.wrapSelectorWheel = false
        // Labels are attached only when there are years to show; otherwise the picker shows its
        // bare index.
        if (vm.allYears.isNotEmpty()) {
            pickerYearView.displayedValues = vm.allYears
        }

        alertDialogYear = builder.create()

        calendarPickerView.setOnClickListener{
            alertDialogYear.show()
        }

        myPickerView.customOkPickerBtn.setOnClickListener{

            // Because the range starts at 0 and ends at size - 1, the picker value is used
            // directly as a list index, and the view model is updated as soon as OK is pressed.
            editProfileBirthdateEditText.text = vm.allYears[pickerYearView.value]
            vm.updateBirthdate(vm.allYears[pickerYearView.value])
            alertDialogYear.cancel()
        }

        myPickerView.customCancelPickerBtn.setOnClickListener{
            alertDialogYear.cancel()
        }
    }

    private fun setCountryPiker() {
        val builder = AlertDialog.Builder(this)
        myPickerView = layoutInflater.inflate(R.layout.dialog_picker_view, null)
        builder.setView(myPickerView)
        val pickerCountryView = myPickerView.numberPickerView

        var maxValue: Int? = null

        // Unlike the year picker, this range is not clamped, and the starting position comes from
        // the view model's current country.
        maxValue = vm.allCountry.size - 1

        pickerCountryView.maxValue = maxValue
        pickerCountryView.minValue = 0

        pickerCountryView.value = vm.getIndexCountry()


        pickerCountryView.wrapSelectorWheel = false
        pickerCountryView.displayedValues = vm.allCountry

        alertDialog = builder.create()

        editProfileCountryPickerView.setOnClickListener{
            alertDialog.show()
        }

        // The country label and the view model are updated together; the save button does not read
        // this field again.
        myPickerView.customOkPickerBtn.setOnClickListener{
            editProfileCountryEditText.text = vm.allCountry[pickerCountryView.value]
            vm.updateCountry(vm.allCountry[pickerCountryView.value])
            alertDialog.cancel()
        }

        myPickerView.customCancelPickerBtn.setOnClickListener{
            alertDialog.cancel()
        }

    }

    private fun setBtnAction() {
        resetPasswordBtn.setOnClickListener {
            presentActivity(PasswordResetVC::class.java, Screen.ResetPassword)
        }

        editProfileActivityBar.findViewById<ImageView>(R.id.backSimpleBtn).setOnClickListener {
            finish()
        }

        editProfileProfileImg.setOnClickListener {
            SocialAvertVC(this, alertSubject, "Selectați o opțiune!", "CAMERA", "GALERIE", BtnType.fillGreen, BtnType.fillGreen)
        }

        editProfileAddImgBtn.setOnClickListener {
            SocialAvertVC(this, alertSubject, "Selectați o opțiune!", "CAMERA", "GALERIE", BtnType.fillGreen, BtnType.fillGreen)
        }

        // Only the free-text fields are copied here, since birth year and country were already
        // stored by their pickers.
        saveUserProfileBtn.setOnClickListener {
            loader.show()
            vm.firstName = editProfileFirstNameEditText.text.toString()
            vm.lastName = editProfileLastNameEditText.text.toString()
            vm.phone = editProfilePhoneEditText.text.toString()
            vm.adress.city = editProfileCountyEditText.text.toString()
            vm.adress.locality = editProfileLocalityEditText.text.toString()
            // other is always set, to an empty string when the field is blank, even if it was null
            // when loaded.
            vm.adress.other = editProfileOtherEditText.text.toString()
            // On success the loader is hidden and the screen closes; on failure the loader is
            // hidden and the error passed to the second callback is shown in a
            // SocialNetworkAvertVC.
            vm.updateProfile({
                    loader.hide()
                    finish()
            }, {
                loader.hide()
                SocialNetworkAvertVC(this, it, null, null)
            })
        }
    }

    var cal = Calendar.getInstance()
    /**
     * Writes cal's milliseconds into the existing birthdate object in place, then shows the year
     * taken from cal.
     */
    private fun updateDateInView() {
        vm.birthdate.time = cal.time.time
        editProfileBirthdateEditText.text = getYear(cal)
    }

    fun selectImageInAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // If no installed app handles the intent, the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_SELECT_IMAGE_IN_ALBUM)
        }
    }

    fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results fall through without changing the photo.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                onCaptureImageResult(data)
            }
        }
    }

    private fun onCaptureImageResult(data: Intent?) {
        if (data != null) {
            // A capture intent without an output URI returns only a small thumbnail bitmap under
            // the "data" extra.
            val thumbnail = data.extras!!.get("data") as Bitmap
            val bitmap = SocialHandler.instance.compressImg(thumbnail, Bitmap.CompressFormat.JPEG, 15)
            // The compressed bitmap feeds both the photo object for the view model and the local
            // preview, and updateProfileImg marks the image as changed before the view refreshes.
            vm.image = CustomPhoto(bitmap)
            vm.localPhoto = bitmap
            vm.updateProfileImg = true
            setProfileImg()
        }
    }


    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                // Decodes the full image behind the returned content URI; an IOException is
                // printed and leaves the current photo in place.
                bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, data.data)
                val bitmap = SocialHandler.instance.compressImg(bm, Bitmap.CompressFormat.JPEG, 15)
                vm.image = CustomPhoto(bitmap)
                vm.localPhoto = bitmap
                vm.updateProfileImg = true
                setProfileImg()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Subscribed once in setView and kept in compositeDisposable, so each choice made in any
     * SocialAvertVC opened from this screen starts one gallery or camera request.
     */
    private fun alertSubscriber(): Disposable {

        return alertSubject.subscribe {
            if (it) {
                selectImageInAlbum()
            } else {
                takePhoto()
            }
        }
    }
}
