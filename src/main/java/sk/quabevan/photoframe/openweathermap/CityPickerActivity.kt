/*
 * Lets the user type a city name, searches OpenWeatherMap for it on a background thread and lists
 * the matches. Tapping a match stores its display text and id in the config, evicts the cached
 * forecast so the forecast is downloaded again, and closes the screen. Both the keyboard's search
 * action and the button start a search.
 */
package sk.quabevan.photoframe.openweathermap

import android.app.Activity
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.slf4j.LoggerFactory
import sk.quabevan.photoframe.App

/**
 * Searches OpenWeatherMap for cities by name; the city tapped becomes the city of the weather forecast.
 */
class CityPickerActivity : Activity() {
    private lateinit var name: EditText
    private lateinit var cities: ArrayAdapter<OpenWeatherMap.City>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is created before the layout because the ListView binds to it while being
        // built.
        cities = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        verticalLayout {
            name = editText {
                // An id lets Android save and restore the typed text when the activity is
                // recreated.
                id = android.R.id.edit
                hint = "City name, e.g. London or London,GB"
                setSingleLine()
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                // Returning true consumes the editor action.
                setOnEditorActionListener { _, _, _ -> search(); true }
            }.lparams(matchParent)
            button("Search") {
                setOnClickListener { search() }
            }.lparams(matchParent)
            ankoView(::ListView, 0) {
                adapter = cities
                setOnItemClickListener { _, _, position, _ ->
                    val city = cities.getItem(position)!!
                    // toString gives "name, country", or just the name when the country is empty.
                    App.config.forecastCity = city.toString()
                    App.config.forecastCityId = city.id
                    OpenWeatherMap.Forecast.evictCache()
                    finish()
                }
            }.lparams(matchParent, matchParent)
        }
    }

    private fun search() {
        // The query is read on the UI thread before the background work starts.
        val query = name.text.toString().trim()
        doAsync({ e ->
            log.error("Failed to search for city $query", e)
            // The error handler runs off the UI thread, so the toast is posted to it.
            runOnUiThread { Toast.makeText(this, "Failed to search for cities: $e", Toast.LENGTH_LONG).show() }
        }) {
            val found = OpenWeatherMap.findCities(query)
            runOnUiThread {
                // Clearing first makes each search replace the previous results.
                cities.clear()
                cities.addAll(found)
            }
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(CityPickerActivity::class.java)
    }
}
