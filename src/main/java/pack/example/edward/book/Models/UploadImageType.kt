/*
 * Names three kinds of image upload, each mapped by description() to a fixed label.
 */
package pack.example.edward.book.Models

enum class UploadImageType {

    newPoem,
    newEvent,
    user;

    fun description(): String {
        when (this) {
            newPoem -> return "CantariPropuse"
            newEvent -> return "MotoEveniment"
            user -> return "UserImage"
        }
    }
}
