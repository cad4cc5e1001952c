// Stand-in for the weather city finder's HTTP holder: the one shared OkHttp client of the app.
package com.gitlab.mvysny.owmcityfinder.client

import okhttp3.OkHttpClient

object OkHttp {
    val client: OkHttpClient = OkHttpClient()
}
