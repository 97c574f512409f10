/*
 * Keeps a photo as a base64 string alongside a URL in a Realm object. A Bitmap is encoded when the
 * object is constructed, and delete clears both fields.
 */
package pack.example.edward.book.Models.Social

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import io.realm.RealmObject
import java.io.ByteArrayOutputStream

open class CustomPhoto(var base64: String = "",
                      var url: String = ""): RealmObject(){

    constructor(image: Bitmap): this(){
        this.base64 = getBase64ImageString(image)
        this.url = ""
    }

    fun updateUrl(newUrl: String){ this.url = newUrl }

    fun delete(){
        this.base64 = ""
        this.url = ""
    }

    private fun getBase64ImageString(photo: Bitmap?) : String {
        return if (photo != null) {
            var stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 is ignored. NO_WRAP keeps the encoded
            // result on a single line.
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream)
            Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        } else { "" }
    }

    private fun getBitmapFromString(base64: String): Bitmap?{
        // Returns null when the text is not valid base64 or decoding throws. BitmapFactory also
        // returns null for bytes it cannot decode.
        return try {
            val imageAsBytes = Base64.decode(base64, 0)
            BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
        } catch(e: Exception) {
            e.message
            null
        }
    }


}
