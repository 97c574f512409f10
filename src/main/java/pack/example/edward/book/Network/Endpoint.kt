/*
 * Mutable holder for one request's URL, HTTP method and parameters.
 */
package pack.example.edward.book.Network

class Endpoint{
    var getUrl = ""
    var method : ApiMethod = ApiMethod.get
    var params : Map<String,Any> = mutableMapOf()
}
