/*
 * Two base API addresses; getApiBase chooses one by the staging flag.
 */
package pack.example.edward.book.Network

enum class ApiVersion(val description: String) {
    staging ("https://events-staging.example/api"),
    dev ("https://events.example/api")
}
