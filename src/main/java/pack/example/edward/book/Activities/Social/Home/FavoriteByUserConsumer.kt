/*
 * Turns a server favorites response into local Book objects. It collects the non-blank ids from
 * the "list" array, looks those keys up among the stored favorite books, and hands the result to
 * the callback.
 */
package pack.example.edward.book.Activities.Social.Home

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Book

internal class FavoriteByUserConsumer(
    private val vm: HomeVM,
    private val favoriteFromServer: (List<Book>) -> Unit
) : Consumer<JsonObject> {
    override fun accept(jsonObject: JsonObject) {
        // A missing or non-array "list" leaves favoriteIds empty.
        val array = jsonObject.get("list") as? JsonArray
        val favoriteIds = mutableListOf<String>()
        if (array != null) {
            for (b in array) {
                // An element with no "id" becomes an empty string, which the blank check then
                // drops.
                val id = if (b.asJsonObject.get("id") != null) b.asJsonObject.get("id").getAsString() else ""
                if (id.isNotBlank()) {
                    favoriteIds.add(id)
                }
            }
        }
        vm.bookSingleton.extractByKeyAllFavoriteBooksFromRealm(favoriteIds, { myFavoriteList ->
            favoriteFromServer(myFavoriteList)
        })
    }
}
