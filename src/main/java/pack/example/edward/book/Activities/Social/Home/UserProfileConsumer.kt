/*
 * RxJava consumer that reads a profile response element as a JSON object, builds a User from it
 * and passes that User to success.
 */
package pack.example.edward.book.Activities.Social.Home

import com.google.gson.JsonElement
import io.reactivex.functions.Consumer
import pack.example.edward.book.Models.Social.User

internal class UserProfileConsumer(
    private val success: (User) -> Unit
) : Consumer<JsonElement> {
    override fun accept(element: JsonElement) {
        success(User(element.asJsonObject))
    }
}
