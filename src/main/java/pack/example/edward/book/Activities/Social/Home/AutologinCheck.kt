/*
 * Lets the caller continue once a user is present: an existing user or an explicit autologin=false
 * skips login, otherwise it logs in first. Every branch refreshes the side menu, then calls done.
 */
package pack.example.edward.book.Activities.Social.Home

internal class AutologinCheck(
    private val vm: HomeVM,
    private val done: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (vm.socialHandler.thisUser != null) {
            vm.updateSideMenu.onNext(true)
            done()
            return
        }
        // A null settings value falls through to login; only an explicit false skips it.
        if (vm.bookSingleton.curentSettings.value?.autologin == false) {
            vm.updateSideMenu.onNext(true)
            done()
            return
        }
        vm.login({
            vm.updateSideMenu.onNext(true)
            done()
        })
    }
}
