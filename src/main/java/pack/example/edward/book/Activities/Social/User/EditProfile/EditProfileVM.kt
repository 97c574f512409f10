/*
 * Backs a profile-editing screen by keeping an editable working copy of a user and sending it to
 * the server. The constructor copies the given user, fills the editable fields from it, and builds
 * the country and birth-year pick lists. The screen changes those fields directly or through
 * updateCountry and updateBirthdate, then calls updateProfile. updateProfile validates the fields
 * and copies them into user, uploads localPhoto first when updateProfileImg is set, and then calls
 * sendProfile. Each network subscription is collected in disposeComposite.
 */
package pack.example.edward.book.Activities.Social.User.EditProfile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.example.edward.book.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date

import pack.example.edward.book.Models.Social.Address
import pack.example.edward.book.Models.Social.Country
import pack.example.edward.book.Models.Social.CustomPhoto
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.UploadImageType
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.validateBirthdate
import pack.example.edward.book.Models.Util.validateString
import pack.example.edward.book.Models.Util.extractServerError
import pack.example.edward.book.Network.RestClient

class EditProfileVM(context: Context, userForEdit: User, isThisUsr : Boolean)
{
    /**
     * Working copy sent to the server; updateProfile writes the edited fields into it just before
     * sending.
     */
    var user: User
    var isThisUser = true

    var firstName = ""
    var lastName = ""
    var phone = ""
    var adress: Address = Address()
    var image: CustomPhoto = CustomPhoto()
    var birthdate = Date()
    /**
     * When true, updateProfile uploads localPhoto before sending the profile, and localPhoto must
     * then be non-null.
     */
    var updateProfileImg = false
    var localPhoto : Bitmap? = null
    /**
     * Holds the message of the first check that failed in validateFields.
     */
    var msgError = ""

    var allCountry : Array<String> = arrayOf()
    var allYears : Array<String> = arrayOf()


    var disposeComposite = CompositeDisposable()



    init
    {
        allCountry = Array(SocialHandler.getInstance().countryList.size ,{""})
        // Must hold 101 entries before initYearsList runs, because that method writes indices 0 to
        // 100 into this array.
        allYears = Array(101 ,{""})

        allCountry = SocialHandler.getInstance().initCountryList()
        initYearsList()


        // Requires userForEdit.adress to be non-null, and fills in the caller's own address object
        // when it has no country.
        if (userForEdit.adress!!.country == null)
            userForEdit.adress!!.country = Country(true)
        val countryExtract = userForEdit.adress!!.country

        // New Country and Address objects are built, so edits to adress change these copies and
        // not userForEdit's objects.
        val countryCopy = Country(countryExtract!!.name, countryExtract!!.utc, countryExtract!!.iso)
        val address = Address(countryCopy, userForEdit.adress!!.city, userForEdit.adress!!.locality, userForEdit.adress!!.other, userForEdit.adress!!.latitudes, userForEdit.adress!!.longitudes)
        user = User(userForEdit.id, userForEdit.email, userForEdit.firstName, userForEdit.lastName, userForEdit.phone, address, userForEdit.image,
                userForEdit.typeId, userForEdit.userBaseList, userForEdit.typeString, userForEdit.birthdate, userForEdit.registerDate, userForEdit.userPushToken)

        this.isThisUser = isThisUsr

        firstName = user.firstName
        lastName = user.lastName
        phone = user.phone
        if (user.adress != null)
            this.adress = user.adress!!

        if (adress != null)
        {
            if (adress!!.country != null)
            {
                // A country with a blank iso is swapped for the countryList entry whose name
                // matches, if there is one.
                if (adress!!.country!!.iso.isBlank())
                    updateCountry(user.adress!!.country!!.name)
            }
            else
                adress!!.country = Country()
        }
        else
            adress = Address()


        image = user.image!!
        // With neither base64 nor url, the default user drawable stands in for display. image only
        // reaches user on the upload path.
        if (user.image!!.base64 == null && user.image!!.url == null)
        {
            val bitmap = BitmapFactory.decodeResource(context.resources,
                    R.drawable.social_default_user)
            image = CustomPhoto(bitmap)
        }
        birthdate = user.birthdate
    }



    /**
     * Reports a validation message or a server error through errorServer, and calls success only
     * after the server accepts the profile.
     */
    fun updateProfile(success : () -> Unit, errorServer : (msgError : String) -> Unit ) : Unit
    {
        if (!validateFields())
        {
            errorServer(msgError)
            return
        }

        user.adress = this.adress
        user.birthdate = this.birthdate
        user.firstName = this.firstName
        user.lastName = this.lastName
        user.phone = this.phone

        if (updateProfileImg)
        {

            // Set before the localPhoto check, so user.image has already changed even when that
            // check returns early.
            this.user!!.image = image!!

            if (localPhoto == null)
            {
                errorServer("Eroare la extragere de imagine.")
                return
            }

            // The profile is sent only after the upload succeeds, with the uploaded result applied
            // to user.image. An upload error skips the send.
            SocialHandler.getInstance().sendPictureToFirebase(localPhoto!!, UploadImageType.user, {uploadImage ->

                user.image?.also {
                    it.updateUrl(uploadImage)
                }

                sendProfile({
                    success()
                }, {
                    errorServer(it)
                })


            },{
                errorServer(it)

            })
        }
        else
        {
            sendProfile ({ success() }, {errorServer(it)})
        }

    }

    fun sendProfile(success : () -> Unit, errorServer: (msgError : String) -> Unit)
    {

        // Uses the own-profile endpoint only when the signed-in user's id matches user.id.
        // Otherwise the id is passed to updateProfile.
        if (SocialHandler.getInstance().thisUser != null  && SocialHandler.getInstance().thisUser!!.id == this.user!!.id)
        {
            val disposable = RestClient.getInstance().user.updateMyProfile(SocialHandler.getInstance().getToken(),HashMap<String, Any?>(this.user!!.getDict(true)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({

                        // Depends on the constructor flag and not on the id check, so the shared
                        // thisUser is replaced whenever isThisUser is true.
                        if (isThisUser)
                            SocialHandler.getInstance().thisUser = user

                        success()

                    }, { error ->
                        errorServer(extractServerError(error))
                    })
            disposeComposite.add(disposable)
        }
        else
        {
            val disposable = RestClient.getInstance().user.updateProfile(SocialHandler.getInstance().getToken(), this.user!!.id,HashMap<String, Any?>(this.user!!.getDict(true)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({

                        if (isThisUser)
                            SocialHandler.getInstance().thisUser = user

                        success()

                    }, { error ->
                        errorServer(extractServerError(error))
                    })
            disposeComposite.add(disposable)
        }

    }

    /**
     * Matches names without regard to case. The loop does not stop, so the last matching entry
     * wins. With no match or a null name, the country stays unchanged.
     */
    fun updateCountry(newCountry : String?)
    {
        if (newCountry == null)
            return

        for (country in SocialHandler.getInstance().countryList)
        {
            if (newCountry!!.toLowerCase() == country.name!!.toLowerCase())
            {
                adress!!.country = country
            }
        }
    }

    /**
     * Gives the first index whose name matches without regard to case, or 0 when nothing matches,
     * which looks the same as a match on the first entry.
     */
    fun getIndexCountry() : Int
    {
        SocialHandler.getInstance().countryList.forEachIndexed { index, country ->

            if (adress!!.country!!.name!!.toLowerCase() == country.name!!.toLowerCase())
            {
                // forEachIndexed is inline, so this return leaves getIndexCountry itself.
                return index
            }

        }
        return 0
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure. The phone number is not
     * checked.
     */
    private fun validateFields() : Boolean
    {
        validateString(firstName, Validator.FirstName)?.also {
            msgError = it
            return false
        }

        validateString(lastName, Validator.LastName)?.also {
            msgError = it
            return false
        }

        validateBirthdate(birthdate)?.also {
            msgError = it
            return false
        }

        validateString(adress!!.country!!.name, Validator.Country)?.also {
            msgError = it
            return false
        }

        validateString(adress!!.city, Validator.County)?.also {
            msgError = it
            return false
        }


        validateString(adress!!.locality, Validator.Locality)?.also {
            msgError = it
            return false
        }


        return true
    }



    // Selectable birth years: from 113 years ago up to 13 years ago
    private fun initYearsList()
    {
        var calendarLimit = Calendar.getInstance()
        // For a current year Y, the list runs from Y-113 at index 0 to Y-13 at index 100.
        calendarLimit.set(Calendar.YEAR, calendarLimit.get(Calendar.YEAR) - 113)
        val first = calendarLimit.get(Calendar.YEAR)

        for (index in 0..100)
        {
            val value : Int = first + index
            allYears[index] = "" + value
        }
    }

    /**
     * Replaces only the year. The month, day and time come from the current moment, so a pick of
     * year Y gives today's date in year Y. A string that is not a number makes toInt throw.
     */
    fun updateBirthdate(newYear : String?)
    {
        if (newYear != null)
        {
            var calendarSelected = Calendar.getInstance()
            calendarSelected.set(Calendar.YEAR, newYear!!.toInt())

            birthdate = calendarSelected.time

        }
    }



}
