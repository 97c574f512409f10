/*
 * Lists input fields and maps each one to a Romanian label through description.
 */
package pack.example.edward.book.Models.Util

enum class Validator {

    FirstName,
    TitleEvent,
    DescriptionPushNotification,
    TypeEvent,
    LastName,
    StartDateEvent,
    StartHourEvent,
    DurationEvent,
    Coordonate,
    County,
    Locality,
    Phone,
    Country,
    EventDescription,
    Birthdate,
    UserPhoto,
    EventPhoto,
    Latitude,
    Longitude,
    Password,
    ConfirmPassword,
    Email,
    OldPassword,
    Pin;

    /**
     * Latitude and Longitude share the label "Locatia". StartDateEvent, StartHourEvent,
     * DurationEvent and Coordonate have no branch of their own and fall to else, as would any
     * constant added later without a branch.
     */
    fun description() : String {
        return when(this) {
            FirstName  -> "Numele"
            LastName  -> "Prenumele"
            Email  -> "Adresa de email"
            County -> "Judetul"
            Locality -> "Localitatea"
            Phone -> "Numarul de telefon"
            Country -> "Tara"
            TypeEvent -> "Categoria"
            EventDescription -> "Descrierea"
            Birthdate -> "Data de nastere"
            UserPhoto -> "Poza de profil"
            EventPhoto -> "Motoul"
            Latitude, Longitude -> "Locatia"
            Password -> "Parola"
            Pin -> "Pinul"
            ConfirmPassword -> "Parola de confirmare"
            OldPassword -> "Parola veche"
            TitleEvent -> "Titlul"
            DescriptionPushNotification -> "Con\u021binutul"
            else -> ""
        }
    }
}
