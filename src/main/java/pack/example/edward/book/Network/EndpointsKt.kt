@file:JvmName("EndpointsKt")

package pack.example.edward.book.Network

import pack.example.edward.book.Models.AppDelegate

@get:JvmName("apiBaseSetting") @set:JvmName("apiBaseSetting")
internal var apiBase: String = ""



fun setApiBase(value: String) {
    apiBase = value
}

/**
 * The base URL set by setApiBase; otherwise one of the two ApiVersion URLs, picked by AppDelegate.isStaging.
 */
fun getApiBase(): String {
    if (apiBase.isNotEmpty()) return apiBase
    return if(AppDelegate.isStaging) ApiVersion.staging.description else ApiVersion.dev.description
}
