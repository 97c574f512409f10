/*
 * Shared helpers for an Android reading app: a runtime check and request for external-storage read
 * permission, a one-button message dialog, network and foreground checks, shortcuts for starting
 * activities with various task flags, and the fixed transition and tonality option lists. It also
 * holds the string keys and request code that other code uses to store settings and match the
 * permission result. The object has no mutable state, so the methods can be called in any order.
 * checkPermission only starts a request and returns false; the grant arrives later through the
 * activity's permission result callback.
 */
package pack.example.edward.book.Models

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View

import pack.example.edward.book.Models.Alert.AlertDialogOneOption
import pack.example.edward.book.Models.Util.TonalityModel

object Utility {

    /**
     * Returns true straight away below API 23 (M) or when the permission is already granted.
     * Otherwise it asks for it and returns false, so the caller must retry its storage work after
     * the result arrives.
     */
    fun checkPermission(context: Context): Boolean {
        val currentAPIVersion = Build.VERSION.SDK_INT
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The cast makes an Activity context a precondition whenever the permission is
                // missing on API 23+; any other Context throws ClassCastException here.
                if (ActivityCompat.shouldShowRequestPermissionRationale((context as Activity),
                        Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    val alertBuilder = AlertDialog.Builder(context)
                    alertBuilder.setCancelable(true)
                    alertBuilder.setTitle("Permission necessary")
                    alertBuilder.setMessage("External storage permission is necessary")
                    // The request runs only if the user taps the positive button; cancelling the
                    // dialog leaves the permission unrequested until the next call.
                    alertBuilder.setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                        ActivityCompat.requestPermissions(context,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                    })
                    val alert = alertBuilder.create()
                    alert.show()

                }
                else {
                    ActivityCompat.requestPermissions((context as Activity),
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                }
                // Reached on both branches, because the request is asynchronous and nothing is
                // granted yet.
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }
    /**
     * Shows errMsg with a single button whose listener dismisses the dialog; nightTheme is passed
     * through unchanged to AlertDialogOneOption.init.
     */
    fun alertMsg(errMsg: String, context: Context, nightTheme: Boolean?) {
        val sharedAlert = AlertDialogOneOption(context)
        sharedAlert.init("Am înțeles", errMsg, nightTheme)
        sharedAlert.showCheckInPopup()
        sharedAlert.setPressCancelBtnListener(View.OnClickListener {
            sharedAlert.dismissDialog()
        })
    }

    /**
     * The string constants below are the key values other code reads and writes through; changing
     * one changes the key used.
     */
    val MyPREFERENCES = "MyPrefs"
    val SocialPREFERENCES = "SocialPrefs"
    /**
     * Request code passed with every storage permission request above, so the result callback can
     * tell this request from others.
     */
    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123

    val TextSize = "textSizeKey"
    val AnimationIndex = "animationIndexKey"
    val Sort = "sortKey"
    val TermsConditions = "termsConditionKey"
    val CurrentBook = "currentBookKey"
    val AutomaticUpdate = "autoUpdateKey"
    val SearchInContent = "searchInContentKey"
    val ThemeApp = "ThemeAppKey"
    val Autologin = "AutologinKey"

    val OpenTypePushToken = "OpenTypePushToken"
    val OpenIdEventNotification = "OpenIdEventNotification"
    val OpenQuoteNotification = "OpenQuoteNotification"
    val PushToken = "PushToken"

    val ColindeNameBook = "colinde"
    val AlteCantariNameBook = "alteCantari"
    val SaCantamDomnuluiNameBook = "saCantamDomnului"
    val PoeziiNameBook = "poezii"
    val PoeziiNameBook1 = "poezii1"
    val PoeziiNameBook2 = "poezii3"

    val Email = "email"
    val Password = "password"
    val Token = "token"

    /**
     * activeNetworkInfo is null when there is no default network, which yields false rather than
     * an exception.
     */
    public fun isNetworkAvailable(context: Context): Boolean {
        val connectivity: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivity.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Only a process whose name equals this app's package name and whose importance is exactly
     * IMPORTANCE_FOREGROUND counts. A null process list or any other importance, such as visible,
     * gives false.
     */
    fun appInForeground(context: Context): Boolean {
        val activityManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses: List<ActivityManager.RunningAppProcessInfo>? = activityManager.runningAppProcesses
        if (runningAppProcesses != null) {
            for (processInfo in runningAppProcesses) {
                if (processInfo.processName == context.getPackageName() && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true
            }
        }
        return false
    }

    /**
     * Unlike isNetworkAvailable, this also counts a Wi-Fi link that is still connecting.
     */
    fun isDeviceOnWifi(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return mWifi != null && mWifi.isConnectedOrConnecting
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context such as an
     * application or service.
     */
    fun openActivity(ctx: Context, c: Class<*>) {
        val i = Intent(ctx, c)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ctx.startActivity(i)
    }

    fun openActivityClosingStack(ctx: Context, c: Class<*>) {
        val i = Intent(ctx, c)
        // CLEAR_TASK takes effect only together with NEW_TASK; it removes every activity in the
        // target task, so Back cannot return to earlier screens.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        ctx.startActivity(i)
    }

    /**
     * ctx must be an Activity, since it is cast and finished right after the start call, removing
     * the caller from the back stack.
     */
    fun openActivityClosingParent(ctx: Context, c: Class<*>) {
        val i = Intent(ctx, c)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ctx.startActivity(i)
        (ctx as Activity).finish()
    }

    /**
     * The value is stored under the extra name "key", so the started activity must read that exact
     * name.
     */
    fun openActivityWithExtra(ctx: Context, c: Class<*>, value: String) {
        val i = Intent(ctx, c)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.putExtra("key", value)
        ctx.startActivity(i)
    }

    /**
     * List order is display order and does not follow the ids: for example, position 1 holds id 16
     * and position 3 holds id 1. Callers must therefore look entries up by transition id, not by
     * index.
     */
    fun allTransition(): List<TransitionModel> {
        val allTransitionList = mutableListOf<TransitionModel>()
        allTransitionList.add(TransitionModel().setTransitionId(0).setTransitionName("Predefinit"))
        allTransitionList.add(TransitionModel().setTransitionId(16).setTransitionName("Acordeon"))
        allTransitionList.add(TransitionModel().setTransitionId(2).setTransitionName("Din spate în față"))
        allTransitionList.add(TransitionModel().setTransitionId(1).setTransitionName("Din față în spate"))
        allTransitionList.add(TransitionModel().setTransitionId(3).setTransitionName("Cube jos"))
        allTransitionList.add(TransitionModel().setTransitionId(4).setTransitionName("Cub afară"))
        allTransitionList.add(TransitionModel().setTransitionId(5).setTransitionName("Din spate în față"))
        allTransitionList.add(TransitionModel().setTransitionId(9).setTransitionName("Rotire jos"))
        allTransitionList.add(TransitionModel().setTransitionId(10).setTransitionName("Rotire sus"))
        allTransitionList.add(TransitionModel().setTransitionId(12).setTransitionName("Tabletă"))
        allTransitionList.add(TransitionModel().setTransitionId(13).setTransitionName("Apropiere"))
        allTransitionList.add(TransitionModel().setTransitionId(15).setTransitionName("Depărtare și ieșire"))
        return allTransitionList
    }

    /**
     * All 32 ids run from 0 to 31 in list order, so an entry's index equals its id; for example,
     * index 5 is id 5.
     */
    fun allTonality(): List<TonalityModel>{
        val allTonalityList: MutableList<TonalityModel> = mutableListOf()
        allTonalityList.add(TonalityModel(0, "Predefinit"))
        allTonalityList.add(TonalityModel(1, "DO"))
        allTonalityList.add(TonalityModel(2, "RE"))
        allTonalityList.add(TonalityModel(3, "MI"))
        allTonalityList.add(TonalityModel(4, "FA"))
        allTonalityList.add(TonalityModel(5, "SOL"))
        allTonalityList.add(TonalityModel(6, "LA"))
        allTonalityList.add(TonalityModel(7, "SI"))
        allTonalityList.add(TonalityModel(8, "DO #"))
        allTonalityList.add(TonalityModel(9, "FA #"))
        allTonalityList.add(TonalityModel(10, "DO b"))
        allTonalityList.add(TonalityModel(11, "RE b"))
        allTonalityList.add(TonalityModel(12, "MI b"))
        allTonalityList.add(TonalityModel(13, "SOL b"))
        allTonalityList.add(TonalityModel(14, "LA b"))
        allTonalityList.add(TonalityModel(15, "SI b"))
        allTonalityList.add(TonalityModel(16, "do"))
        allTonalityList.add(TonalityModel(17, "re"))
        allTonalityList.add(TonalityModel(18, "mi"))
        allTonalityList.add(TonalityModel(19, "fa"))
        allTonalityList.add(TonalityModel(20, "sol"))
        allTonalityList.add(TonalityModel(21, "la"))
        allTonalityList.add(TonalityModel(22, "si"))
        allTonalityList.add(TonalityModel(23, "do #"))
        allTonalityList.add(TonalityModel(24, "re #"))
        allTonalityList.add(TonalityModel(25, "fa #"))
        allTonalityList.add(TonalityModel(26, "sol #"))
        allTonalityList.add(TonalityModel(27, "la #"))
        allTonalityList.add(TonalityModel(28, "mi b"))
        allTonalityList.add(TonalityModel(29, "la b"))
        allTonalityList.add(TonalityModel(30, "si b"))
        allTonalityList.add(TonalityModel(31, "Indisponibil"))
        return allTonalityList
    }
}
