/*
 * Helpers for opening screens, formatting dates, hiding the keyboard and turning network errors
 * into text for the user. Each date helper copies a Date into a new Calendar in the default time
 * zone and reads fields from it. Month names come from Mounth.build, which takes the zero-based
 * Calendar.MONTH value. extractServerError turns a Retrofit HttpException's error body, or any
 * other Throwable, into one message string.
 */
package pack.example.edward.book.Models.Util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.JsonParser
import pack.example.edward.book.Models.AppDelegate
import retrofit2.HttpException
import java.util.Calendar
import java.util.Date

/**
 * Replaces any error message that contains "Unable to resolve host" at the end of
 * extractServerError.
 */
val internetConnectionError = "Verifica\u021bi conexiunea la internet!"

/**
 * Puts the Screen id under the "Activity" key and extraString under KeysPreference.Email, so the
 * started screen can tell why it was opened.
 */
fun Activity.presentActivity(vc: Class<*>, activityId: Screen = Screen.Default, extraString: String = "") {
    val intent = Intent(this, vc)
    intent.putExtra("Activity", activityId.id)
    intent.putExtra(KeysPreference.Email, extraString)
    this.startActivity(intent)
}

/**
 * Starts c from ctx, not from the receiver. NEW_TASK together with CLEAR_TASK removes every
 * existing activity in the task, so the new one becomes its only screen.
 */
fun Activity.openActivityClosingStack(ctx: Context, c: Class<*>){
    val intent = Intent(ctx, c)

    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    ctx.startActivity(intent)
}

fun getDayYear(date: Date): String {
    val cal = Calendar.getInstance()
    cal.time = date

    return cal[Calendar.DAY_OF_MONTH].toString() + " / " + cal[Calendar.YEAR].toString()
}

/**
 * Calendar.MONTH counts from 0, hence the +1. Nothing is zero-padded, so 5 March 2024 gives
 * "5-3-2024".
 */
fun getDateForServer(date: Date): String {
    val cal = Calendar.getInstance()
    cal.time = date

    return cal[Calendar.DAY_OF_MONTH].toString() + "-" + (cal[Calendar.MONTH] + 1) + "-" + cal[Calendar.YEAR]
}

fun getDateEventForServer(date: Date):String {
    val cal = Calendar.getInstance()
    cal.time = date

    val hour = cal[Calendar.HOUR_OF_DAY].toString()
    var minute = cal[Calendar.MINUTE].toString()

    // Only the minutes are padded, so 9:05 gives "9:05" and not "9:5".
    if(minute.length == 1) minute = "0$minute"

    return cal[Calendar.DAY_OF_MONTH].toString() + "-" + (cal[Calendar.MONTH] + 1) + "-" + cal[Calendar.YEAR]+" "+hour+":"+minute
}

fun getDayMounthYear(date: Date): String {
    val cal = Calendar.getInstance()
    cal.time = date

    return cal[Calendar.DAY_OF_MONTH].toString() + " / " + Mounth.Ianuarie.build(cal[Calendar.MONTH]).description() + " / " + cal[Calendar.YEAR].toString()
}

/**
 * Without the JvmName, this extension and the top-level getDayMounthYear(Date) would both compile
 * to getDayMounthYear(Date) on the JVM and clash.
 */
@JvmName("dayMounthYearOf") fun Date.getDayMounthYear(): String = getDayMounthYear(this)

fun getDayMounthYearHoureMinute(date: Date): String {
    val cal = Calendar.getInstance()
    cal.time = date

    val day = cal[Calendar.DAY_OF_MONTH].toString()
    val mounthName = Mounth.Ianuarie.build(cal[Calendar.MONTH]).description()
    val year = cal[Calendar.YEAR].toString()
    val hour = cal[Calendar.HOUR_OF_DAY].toString()
    val minute = cal[Calendar.MINUTE].toString()
    // Fields are separated by spaces, and neither hour nor minute is padded, for example "5 MAR
    // 2024 9 5".
    return day + " " + mounthName + " " + year + " " + hour + " " + minute
}

fun getDayMounthYear(calendar: Calendar): String {
    return calendar[Calendar.DAY_OF_MONTH].toString() + " / " + Mounth.Ianuarie.build(calendar[Calendar.MONTH]).description() + " / " + calendar[Calendar.YEAR].toString()
}

@JvmName("dayMounthYearOf") fun Calendar.getDayMounthYear(): String = getDayMounthYear(this)

fun getYear(calendar: Calendar): String {
    return calendar[Calendar.YEAR].toString()
}

fun getYear(date: Date): String {
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar[Calendar.YEAR].toString()
}

fun getMountFullName(date: Date): String {
    val cal = Calendar.getInstance()
    cal.time = date
    return Mounth.Ianuarie.build(cal[Calendar.MONTH]).fullName()
}

/**
 * Example: 135 minutes gives 8100 seconds, h = 2, a remainder of 900, m = 15, so the result is
 * "02:15". Hours above 99 print in full.
 */
fun extractDurationFromMinutes(minutes: Int): String {
    val seconds = minutes * 60

    fun expressAsTwoDigits(value: Int): String {
        return if (value < 10) "0$value" else value.toString()
    }

    val h = seconds / 3600
    val s = seconds % 3600

    val m = s / 60
    return expressAsTwoDigits(h) + ":" + expressAsTwoDigits(m)
}

fun getTime (date: Date):String {
    val cal = Calendar.getInstance()
    cal.time = date

    val hour = cal[Calendar.HOUR_OF_DAY].toString()
    var minute = cal[Calendar.MINUTE].toString()

    if(minute.length == 1) minute = "0$minute"

    return hour+" : "+minute
}

/**
 * Uses the application context from AppDelegate rather than the view's own context.
 */
fun hideMyKeyboard (view: View) {
    val ctx = AppDelegate.getAppContext()
    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("serverErrorOf") fun Throwable.extractServerError(): String = extractServerError(this)

// Returns the value of the first field in the server's JSON error body, or a fallback message
fun extractServerError(err: Throwable):String  {
    // An HttpException with no error body yields "Eroare"; any other throwable uses its localized
    // message.
    val message: String = if (err is HttpException) {
        val responseBody = err.response()?.errorBody()
        if (responseBody != null) {
            val body = responseBody.string()
            if(body.isBlank())return err.localizedMessage
            // Blank bodies and these status codes skip JSON parsing and return the exception's own
            // message. These early returns also skip the host-resolution check at the end.
            if(err.code() == 404)return err.localizedMessage
            if(err.code() == 503)return err.localizedMessage
            if(err.code() == 500)return err.localizedMessage

            // A body that is not a JSON object, or an object with no keys, gives the fallback.
            try {
                val jElement = JsonParser().parse(body)
                if(jElement.isJsonNull) return err.localizedMessage
                val jObject = jElement.asJsonObject
                // Example: {"email":"in use"} returns "in use". A first value that is not a
                // primitive throws and is caught below.
                return jObject[jObject.keySet().first()].asString
            } catch (_: RuntimeException) {
                return err.localizedMessage
            }
        }
        "Eroare"
    } else {
        err.localizedMessage
    }
    return if (message.contains("Unable to resolve host", true)) internetConnectionError else message
}
