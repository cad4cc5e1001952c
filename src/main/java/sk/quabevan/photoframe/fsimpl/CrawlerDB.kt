package sk.quabevan.photoframe.fsimpl

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import sk.quabevan.photoframe.App

/**
 * The scratch database that [DatabaseBackedBag] crawls into; each bag creates and drops its own table. Tables left
 * behind by an earlier process are of no use, so the database is wiped at first use.
 */
object CrawlerDB {
    private const val NAME = "crawler.db"

    init {
        App.get().deleteDatabase(NAME)
    }

    val dbhelper: SQLiteOpenHelper = object : SQLiteOpenHelper(App.get(), NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {}
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
