/*
 * Holds optional search filter choices and turns the ones that are set into a request parameter
 * map named by Keys.
 */
package pack.example.edward.book.Models.Social

import java.util.Date
import java.util.HashMap
import pack.example.edward.book.Models.Util.getDateForServer

class Filter {
    // these are the default coding attribute keys
    object Keys {
        const val type = "event_type"
        const val search = "search_key"
        const val userId = "user_id"
        const val locality = "locality"
        const val startDate = "start_date"
        const val endDate = "end_date"
        const val showExpired = "showExpired"
    }

    constructor()

    var type: TypeEvent? = null
    var city: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var showExpired: Boolean = false
    var searchText: String? = null

    /**
     * Each null field or argument is left out, so a fresh Filter with no arguments gives an empty
     * map; the search text and user id come from the arguments, not from fields.
     */
    fun getDict(withSearch: String? = null, withId: Int? = null): HashMap<String,Any> {
        var dic = HashMap<String,Any>()
        this.type?.id?.let { dic[Keys.type] = it}
        withSearch?.let { dic[Keys.search] = it }
        withId?.let { dic[Keys.userId] = it }
        this.city?.let { dic[Keys.locality] = it}
        // Dates are formatted with the same server date helper used for an event's created date.
        startDate?.let {dic[Keys.startDate] = getDateForServer(it)}
        endDate?.let {dic[Keys.endDate] = getDateForServer(it)}
        return dic
    }
}
