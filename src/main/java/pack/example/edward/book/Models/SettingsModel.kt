/*
 * Holds mutable user settings in plain fields, each starting from the default assigned here.
 */
package pack.example.edward.book.Models

class SettingsModel {

    var searchInContent = false

    var isAutoUpdate = true

    var sizeText = 16f

    var isSorted = false

    var isNightTheme = false

    var selectedBook = 1

    var animationIndex = 0

    var autologin = true

}
