/*
 * Form validators that each return an error message for the user, or null when the input passes.
 * validateString picks a rule group from the Validator constant, checks presence first, then
 * length, then character or pattern rules, and stops at the first failure; the private helpers
 * supply those checks. The date, coordinate and password-match validators stand alone and follow
 * the same rule that null means valid.
 */
@file:JvmName("ValidatorKt")

package pack.example.edward.book.Models.Util

import android.util.Patterns
import com.google.android.gms.maps.model.LatLng
import java.util.Calendar
import java.util.Date

/**
 * Extension form of validateString. The JvmName is needed because both functions compile to a
 * static method taking (String, Validator), and those signatures would clash.
 */
@JvmName("validateStringOf") fun String?.validateString(type: Validator): String? = validateString(this, type)

fun validateString(text: String?, type: Validator): String? {

    when (type) {
        Validator.FirstName, Validator.LastName,
        Validator.Country, Validator.County,Validator.Locality,
        Validator.Pin, Validator.TitleEvent,Validator.TypeEvent-> {
            // The !! cannot throw here, because a null text has already taken the blank branch.
            // Length counts raw characters, so "ab " with a trailing space passes the 3-character
            // minimum.
            return text.isNullOrBlank().let {
                if (it) 
                    "Completati ${type.description().toLowerCase()}!"
                else if(text!!.length < 3)
                    "${type.description()} este prea scurt!"
                else
                    null
            }
        }
        // The rules run in order: "abcdef" fails on the missing uppercase letter, "Abcdef" fails
        // on the missing digit, and "Abcde1" passes.
        Validator.ConfirmPassword, Validator.OldPassword, Validator.Password -> {
            return text.isNullOrBlank().let {
                if (it)
                    "Completati ${type.description().toLowerCase()}!"
                else if(text!!.length < 6)
                    "${type.description()} este prea scurt!"
                else if (!existUppercase(text))
                    "${type.description()} trebuie sa contina cel putin o litera mare!"
                else if (!containsDigit(text))
                    "${type.description()} trebuie sa contina cel putin o cifra!"
                else
                    null
            }
        }
        Validator.UserPhoto, Validator.EventPhoto -> {
            return text.isNullOrBlank().let {
                if(it)
                    "Selectati ${type.description().toLowerCase()}!"
                else
                    null
            }
        }
        // A string that matches the phone pattern can still fail the 10-character minimum, which
        // also counts separators; both failures give the same message.
        Validator.Phone -> {
            return text.isNullOrBlank().let {
                if(it)
                    "Completati ${type.description().toLowerCase()}!"
                else if(!isPhoneNumber(text))
                    "${type.description()} este invalid!"
                else if(text!!.length < 10)
                    "${type.description()} este invalid!"
                else
                    null
            }
        }
        Validator.Email -> {
            return text.isNullOrBlank().let {
                if(it)
                    "Completati ${type.description().toLowerCase()}!"
                else if(!isEmail(text))
                    "${type.description()} este invalida!"
                else
                    null
            }
        }
        // Only presence is checked; the text is never parsed as a number.
        Validator.Latitude,Validator.Longitude-> {
            return text.isNullOrBlank().let {
                if(it)
                    "Completati ${type.description().toLowerCase()}!"
                else
                    null
            }
        }
        Validator.EventDescription,Validator.DescriptionPushNotification -> {
            return text.isNullOrBlank().let {
                if(it)
                    "Completati ${type.description().toLowerCase()}!"
                else if(text!!.length < 6)
                    "${type.description()} este prea scurt!"
                else
                    null
            }
        }
        else -> {
            // Any Validator constant not listed above gets this non-null message, so it is always
            // reported as invalid.
            return "Alta Eroare"
        }
    }
}

private fun existUppercase(str: String?): Boolean {
    return str?.toCharArray()?.any{ it.isUpperCase() } ?: false
}


private fun containsDigit(str: String?): Boolean {
    return str?.toCharArray()?.any{ it.isDigit() } ?: false
}

private fun isPhoneNumber(str: String?): Boolean {
    // matches() requires the whole string to fit the platform phone pattern, not just a part of
    // it.
    return if (str.isNullOrEmpty()) false else Patterns.PHONE.matcher(str!!).matches()
}

private fun isEmail(str: String?): Boolean {
    return if (str.isNullOrEmpty()) false else Patterns.EMAIL_ADDRESS.matcher(str!!).matches()
}


fun validateCoordonate(coord: LatLng?): String? {
    return if (coord == null) "Vă rugăm să selectați pe hartă locația!" else  null
}

// The user must be at least 13 years old
fun validateBirthdate(date : Date) : String? {
    // The cutoff is the current moment minus 13 years, so a birthdate after it means the user is
    // younger than 13.
    val cal = Calendar.getInstance()
    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 13)
    return if(date.after(cal.time)){
        "Completați anul nașterii!"
    } else null
}

fun validateStartEventDate(date : Date?, editEvent : Boolean = false) : String? {
    if(date == null) {
        return "Completați data evenimentului!"
    }
    val cal = Calendar.getInstance()
    // When editEvent is true, a past date passes; otherwise the date must not be before the
    // current instant, time of day included.
    return if(!editEvent && date.before(cal.time)){
        "Evenimentul trebuie să fie în viitor!"
    } else null
}

fun validateDurationEvent(duration : Int?) : String? {
    if(duration == null){
        return "Completați ora evenimentului!"
    }
    // A duration of 10 passes and 9 fails; there is no upper limit.
    if (duration.compareTo(10) < 0){
        return "Durată invalidă!"
    }
    return null
}

fun validateHourEvent(hour: Int?,min : Int?) : String? {
    // Only presence is checked; neither value is range-checked.
    if(hour == null || min == null) {
        return "Completați ora evenimentului!"
    }
    return null
}


@JvmName("validatePasswordOf") fun String.validatePasswordWithConfirmPassword(confirmPassword: String): String? = validatePasswordWithConfirmPassword(this, confirmPassword)

fun validatePasswordWithConfirmPassword(password: String, confirmPassword: String): String? {
    // Plain string equality, so any difference in case or whitespace fails.
    return if (confirmPassword != password)
        "Parola nu corespunde cu cea de confirmare!"
    else null
}
