package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.VolumPoezii

internal class FirstVolumeBlankCheck(
    private val resetAction: ResetPoemSortAction
) : (List<VolumPoezii>) -> Unit {
    override fun invoke(list: List<VolumPoezii>) {
        // Reload the bundled volumes when the first stored poem has no id
        val isEmpty = list.firstOrNull()?.volum?.firstOrNull()?.id.isNullOrBlank()
        // An empty list, empty first volume or null id also triggers the reset.
        if (isEmpty) resetAction()
    }
}
