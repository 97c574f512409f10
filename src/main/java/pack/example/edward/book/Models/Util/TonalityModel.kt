package pack.example.edward.book.Models.Util

/**
 * A key (tonality) a song can be shown in: id is stored on the book, name is shown in the spinner.
 */
class TonalityModel(val id: Int, val name: String)
