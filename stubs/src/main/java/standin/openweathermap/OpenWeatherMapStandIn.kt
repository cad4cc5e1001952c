// Stand-in for the OpenWeatherMap web service (api.openweathermap.org, and the icons at openweathermap.org):
// an HTTPS server on this machine that answers the daily forecast, the city search and the icons from a data folder.
package standin.openweathermap

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import standin.StandIn

/**
 * Serves, from the folder [data]:
 * - `/data/2.5/forecast/daily?id=ID` (or `q=NAME[,COUNTRY]`, `units=metric|imperial`): `forecast/ID.json`, the city's
 *   daily forecast with temperatures in Kelvin, each `temp` converted to the units asked;
 * - `/data/2.5/find?q=NAME[,COUNTRY]&type=like|accurate`: the cities of `city.list.json` (`[{"id", "name", "country",
 *   "coord"}, ...]`) whose name starts with (like) or is (accurate) NAME;
 * - any other path (the icons, `/img/wn/10d@2x.png`): the file at that path under [data].
 * Its TLS key is the one the build puts into the JVM's trust store (`javax.net.ssl.trustStore`, `...Password`), so the
 * JVM trusts it; `jdk.net.hosts.file` maps the service's host names to this machine ([StandIn]).
 */
object OpenWeatherMapStandIn {
    fun start(data: File, port: Int = 443): HttpsServer {
        return StandIn.start("api.openweathermap.org", port) { ex ->
            val q = StandIn.query(ex)
            when (ex.requestURI.path) {
                "/data/2.5/find" -> {
                    val found = find(data, q["q"].orEmpty(), q["type"] != "accurate").map {
                        JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("coord", it.opt("coord"))
                            .put("sys", JSONObject().put("country", it.getString("country")))
                    }
                    respond(ex, 200, JSONObject().put("message", q["type"] ?: "like").put("cod", "200").put("count", found.size).put("list", JSONArray(found)).toString().toByteArray())
                }
                "/data/2.5/forecast/daily" -> {
                    val id = q["id"] ?: q["q"]?.let { find(data, it, false).firstOrNull()?.getLong("id")?.toString() }
                    val file = File(data, "forecast/$id.json")
                    if (id == null || !file.exists()) return@start respond(ex, 404, """{"cod":"404","message":"city not found"}""".toByteArray())
                    val forecast = JSONObject(file.readText())
                    val list = forecast.getJSONArray("list")
                    for (i in 0 until list.length()) {
                        val temp = list.getJSONObject(i).optJSONObject("temp") ?: continue
                        temp.keys().asSequence().toList().forEach { temp.put(it, toUnits(temp.getDouble(it), q["units"])) }
                    }
                    respond(ex, 200, forecast.toString().toByteArray())
                }
                else -> {
                    val file = File(data, ex.requestURI.path)
                    if (file.isFile) respond(ex, 200, file.readBytes()) else respond(ex, 404, ByteArray(0))
                }
            }
        }
    }

    /** The cities of the city list called [query] (`NAME` or `NAME,COUNTRY`): those whose name starts with it when [like]. */
    private fun find(data: File, query: String, like: Boolean): List<JSONObject> {
        val name = query.substringBefore(',').trim()
        val country = query.substringAfter(',', "").trim()
        val cities = JSONArray(File(data, "city.list.json").readText())
        return (0 until cities.length()).map { cities.getJSONObject(it) }.filter {
            name.isNotEmpty() && (if (like) it.getString("name").startsWith(name, true) else it.getString("name").equals(name, true))
                && (country.isEmpty() || it.getString("country").equals(country, true))
        }
    }

    /** Kelvin to the service's units: metric (°C), imperial (°F), else Kelvin; two decimals. */
    private fun toUnits(kelvin: Double, units: String?): Double = Math.round(100 * when (units) {
        "metric" -> kelvin - 273.15
        "imperial" -> (kelvin - 273.15) * 9 / 5 + 32
        else -> kelvin
    }) / 100.0

    private fun respond(ex: HttpExchange, status: Int, body: ByteArray) = StandIn.respond(ex, status, body)
}
