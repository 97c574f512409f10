package pack.example.edward.book.Activities.Social.Event.CreateEvent

/**
 * Shared do-nothing callback for places that require a no-argument action.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // This is an empty lambda function
    }
}
