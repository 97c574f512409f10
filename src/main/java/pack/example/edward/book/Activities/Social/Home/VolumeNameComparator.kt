/*
 * Orders poem volumes in ascending order of name, using the name's natural compareTo ordering.
 */
package pack.example.edward.book.Activities.Social.Home

import pack.example.edward.book.Models.VolumPoezii

internal object VolumeNameComparator : Comparator<VolumPoezii> {
    override fun compare(poezii: VolumPoezii, poezii1: VolumPoezii): Int {
        return poezii.name.compareTo(poezii1.name)
    }
}
