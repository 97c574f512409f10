/*
 * HTTP verbs that APIEndpoints.EventApi reports for each endpoint.
 */
package pack.example.edward.book.Network

enum class ApiMethod {
    get, post
}
