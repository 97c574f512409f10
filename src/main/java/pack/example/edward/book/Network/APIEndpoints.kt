/*
 * Event endpoints as enum constants, each supplying a URL built from getApiBase, an HTTP method
 * and whether a token is needed.
 */
package pack.example.edward.book.Network

import pack.example.edward.book.Models.Social.Event

class APIEndpoints {

    enum class EventApi {
        listAll{
            var params = String
        },
        userList;

        fun getUrl(): String = when (this) {
            listAll -> "${getApiBase()}events/list/all/"
            userList -> "${getApiBase()}events/list/all/"

        }

        fun getMethod(): ApiMethod = when (this) {
            listAll -> ApiMethod.get
            userList -> ApiMethod.get
            else -> ApiMethod.post
        }

        fun token(): Boolean = when (this) {
            listAll -> false
            else -> true
        }

        // Event parameters
        fun getParams(event: Event): Map<String, Any> = when (this) {
            // Both branches return a new empty map, and the event argument is not read.
            listAll -> mutableMapOf()
            else -> mutableMapOf()
        }

    }
}
