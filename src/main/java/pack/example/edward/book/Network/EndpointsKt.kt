@file:JvmName("EndpointsKt")

package pack.example.edward.book.Network

import pack.example.edward.book.Models.AppDelegate

private var apiBase: String = ""



fun setApiBase(value: String) {
    apiBase = value
}

/**
 * Picks between the two ApiVersion URLs using only AppDelegate.isStaging.
 */
fun getApiBase(): String {
    return if(AppDelegate.isStaging) ApiVersion.staging.description else ApiVersion.dev.description
}
