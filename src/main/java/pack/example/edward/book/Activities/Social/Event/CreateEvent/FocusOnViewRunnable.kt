/*
 * Runnable that runs a FocusOnViewScrollRunnable inline on the same thread.
 */
package pack.example.edward.book.Activities.Social.Event.CreateEvent

internal class FocusOnViewRunnable(val vc: CreateEventVC) : Runnable {
    override fun run() {
        FocusOnViewScrollRunnable(vc).run()
    }
}
