/*
 * Builds an OnFailureListener that ignores the exception and only runs the given fallback
 * callback.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

import com.google.android.gms.tasks.OnFailureListener

@Suppress("FunctionName")
fun LastUserLocationFailureListener(failResponse: () -> Unit) = object : OnFailureListener {
    override fun onFailure(e: Exception) {
        failResponse()
    }
}
