// Stand-in for the weather city finder's HTTP holder: the one shared OkHttp client of the app.
// Given -Dopenweathermap.data=DIR (README), it first starts the OpenWeatherMap stand-in on that data folder.
package com.gitlab.mvysny.owmcityfinder.client

import java.io.File
import okhttp3.OkHttpClient
import standin.openweathermap.OpenWeatherMapStandIn

object OkHttp {
    init {
        System.getProperty("openweathermap.data")?.let { OpenWeatherMapStandIn.start(File(it)) }
    }

    val client: OkHttpClient = OkHttpClient()
}
