/*
 * Holds constant key strings in one object. Email is also the Intent extra key that
 * presentActivity writes extraString under.
 */
package pack.example.edward.book.Models.Util

object KeysPreference {

    const val MyPREFERENCES     = "MyPrefs"
    const val SocialPREFERENCES = "SocialPrefs"
    const val Autologin         = "AutologinKey"
    const val Token             = "Token"
    const val PushToken         = "PushToken"
    const val Email             = "Email"
    const val Password          = "Password"
    /**
     * The stored key text differs from the constant's name, so lookups must go through the
     * constant.
     */
    const val CountNotification = "CountNewsPushToken"


    //sync book
    const val SyncFavoritePREFERENCES   = "SocialPrefs"
    const val syncAlteCantari           = "alteKey"
    const val syncColinde               = "colindeKey"
    const val syncScd                   = "scdKey"
    const val syncPoezii                = "poeziiKey"
    const val syncFavoriteOnServer      = "syncFavoriteOnServer"
}
