/*
 * Holds the header name that the User endpoints use to send the token.
 */
package pack.example.edward.book.Network

object Urls {
    const val token = "Authorization"

}
