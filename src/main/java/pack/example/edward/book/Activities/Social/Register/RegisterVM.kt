package pack.example.edward.book.Activities.Social.Register

import android.graphics.Bitmap

import java.util.Calendar
import java.util.Date

import pack.example.edward.book.Models.Social.Country
import pack.example.edward.book.Models.Social.CustomPhoto
import pack.example.edward.book.Models.Social.User
import pack.example.edward.book.Models.SocialHandler
import pack.example.edward.book.Models.Util.Validator
import pack.example.edward.book.Models.Util.validateBirthdate
import pack.example.edward.book.Models.Util.validateString

/**
 * ViewModel pentru ecranul de înregistrare
 */
class RegisterVM {

    public var msgError:String = ""

    public var profileImg: CustomPhoto =  CustomPhoto()
    public var localPhoto: Bitmap? = null
    public var email:String = ""
    public var firstName:String = ""
    public var lastName:String = ""
    public var phone:String = ""
    public var birthdate:Date = Date()

    public var country:Country = Country()
    public var county:String = ""
    public var locality:String = ""
    public var other:String = ""

    /**
     * Sized from the country list once, at construction; initCountryList writes by the same index,
     * so a longer list at that point would overflow the array.
     */
    private var allCountry   = arrayOfNulls<String>(SocialHandler.getInstance().countryList.size)
    public fun getAllCountry() = allCountry
    /**
     * 101 slots, one per value of the 0..100 loop in initYearsList.
     */
    private var allYears     = arrayOfNulls<String>(101)
    public fun getAllYears() = allYears

    public var checkTerms:Boolean = false

    /**
     * A new Country was selected, then search the new object in CountryList.
     * @param newCountry New country name
     */
    public fun updateCountry(newCountry:String?) {
        newCountry?.let {
            // The match ignores case and does not stop early, so the last matching entry wins.
            // With no match, country keeps its previous value. A null name throws.
            SocialHandler.getInstance().countryList.forEach { country ->
                if (newCountry.toLowerCase() == country.name!!.toLowerCase())
                    this.country = country
            }
        }
    }

    /**
     * A new Year was selected, then use this value for Birthdate
     * @param newYear The selected year
     */
    public fun updateBirthdate(newYear:String?) {
        newYear?.let {
            val calendar = Calendar.getInstance()
            // Only the year changes; month, day and time stay at the current moment. Text that is
            // not a number throws NumberFormatException.
            calendar.set(Calendar.YEAR, newYear.toInt())
            birthdate = calendar.time
        }
    }

    /**
     * This block must stay below the property declarations: initializers run in source order, so
     * allCountry and allYears have to exist before it fills them.
     */
    init {
        initCountryList()
        initYearsList()
    }

    /**
     * Perform a registration action if Fields is valide.
     * @param success Callback success is called after all fields were validated and the user was saved for registration.
     * @param loginError Callback loginError is called after a field is invalid.
     */
    public fun register(success:(() -> Unit),  loginError:((String) -> Unit)) {

        if (!validateFields()) {
            loginError(msgError)

            return
        }

        var user = User()
        user.image      =  profileImg
        user.email      =  email
        user.firstName  =  firstName
        user.lastName   =  lastName
        user.phone      =  phone
        user.birthdate  =  birthdate
        user.adress.country     =  country
        // The county value is stored in the city field.
        user.adress.city        =  county
        user.adress.locality    =  locality
        user.adress.other       =  other

        // save current user
        SocialHandler.getInstance().userForRegister = user

        // Runs only after the user has been stored for registration.
        success()
    }

    //======================================================================================================================
    // Private

    /**
     * Verify all user Fields.
     * @return true if all fields are valid; otherwise msgError is updated.
     */
    private fun validateFields():Boolean {

        // Checks stop at the first failure, so this order decides which single message the user
        // sees.
        validateString(email, Validator.Email)?.let {
            msgError = it
            return false
        }

        validateString(firstName, Validator.FirstName)?.let {
            msgError = it
            return false
        }

        validateString(lastName, Validator.LastName)?.let {
            msgError = it
            return false
        }

        validateBirthdate(birthdate)?.let {
            msgError = it
            return false
        }

        validateString(country.name, Validator.Country)?.let {
            msgError = it
            return false
        }

        validateString(county, Validator.County)?.let {
            msgError = it
            return false
        }

        validateString(locality, Validator.Locality)?.let {
            msgError = it
            return false
        }

        if (!checkTerms) {
            msgError = "Trebuie să acceptați termenii și conditiile!"
            return false
        }

        return true
    }

    /**
     * Add all countries from Social Handler in List.
     */
    private fun initCountryList() {
        SocialHandler.getInstance().countryList.forEachIndexed { index, country ->
            this.allCountry[index] = country.name
        }
    }

    /**
     * Define all string values for fields of years.
     */
    private fun initYearsList() {

        // years start 113 years before the current one
        val currentDay = Calendar.getInstance()
        // If the current year is Y, the list spans Y-113 up to Y-13.
        currentDay.set(Calendar.YEAR, currentDay.get(Calendar.YEAR) -113)
        val year = currentDay.get(Calendar.YEAR)

        for (i in 0..100) {

            this.allYears[i] = year.plus(i).toString()
        }
    }
}
