/*
 * On a true emission, shows a two-button alert. The positive button opens the fixed store URI
 * through an ACTION_VIEW intent and then closes the dialog. The negative button adds nothing
 * beyond the dialog's own close, and a false emission shows nothing.
 */
package pack.example.edward.book.Activities.Social.Home

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import io.reactivex.functions.Consumer

class UpdateInfoSubscriber(private val vc: HomeVC): Consumer<Boolean> {
    override fun accept(b: Boolean) {
        if (b) {
            AlertDialog.Builder(vc)
                .setTitle("Atenție")
                .setMessage("Vă rugăm descărcați ultima versiune!")
                .setPositiveButton("Actualizare") { di, _ ->
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=pack.content.author.bookCantari")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    vc.startActivity(intent)
                    di.dismiss()
                }
                .setNegativeButton("Renunță") { _, _ -> }
                .show()
        }
    }
}
