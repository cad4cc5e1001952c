// Stand-in for the weather city finder's OkHttp helper (Java sees it as OkHttpClientUtilsKt).
package com.gitlab.mvysny.owmcityfinder.client

import okhttp3.OkHttpClient

/** Frees what the client holds: stops its dispatcher's threads, closes idle connections and its cache. */
fun OkHttpClient.destroy() {
    dispatcher().executorService().shutdown()
    connectionPool().evictAll()
    cache()?.close()
}
