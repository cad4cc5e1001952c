/*
 * Keeps one SQLite cache index per stream source and cache type, shared through a map of soft
 * references keyed by the derived database file name. get returns the shared instance or builds a
 * new one, and getCacheIndex opens the writable database on first use and wraps it in an inner
 * index that reuses precompiled statements. Each query and update of the index holds dbLock and
 * first checks that the instance is not closed. drop removes the instance from the shared map,
 * closes it and deletes its files, and finalize closes an instance once it is collected.
 */
package sk.quabevan.photoframe.fsimpl.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.photoframe.App;
import sk.quabevan.photoframe.fs.FileCache;
import sk.quabevan.photoframe.stream.StreamSource;

public final class DB {

    /**
     * Entry i holds the statements that move the schema from version i to i+1, run in order. The
     * timestamp in the third group is taken when this class is loaded, so an upgrade stamps every
     * existing row with that moment. potentiallydeleted holds a millisecond time written by put,
     * update and get.
     */
    private static String[][] SCRIPTS = {
            {"create table CacheIndex ( _id integer primary key autoincrement, fileid text unique not null, lastmodified integer not null, potentiallydeleted integer not null );"},
            {"alter table CacheIndex add column fileName text;"},
            {
                    "update CacheIndex set potentiallydeleted=" + System.currentTimeMillis() + ";",
                    "create index idx_ci_lastaccess on CacheIndex (potentiallydeleted);"
            },
            {"alter table CacheIndex add column absolutePath text;"}
    };
    /**
     * Adding a script group raises the version by one, and SQLiteOpenHelper then runs only the new
     * groups on existing databases.
     */
    private static final int VERSION = SCRIPTS.length;
    /**
     * Values are soft references, so the collector may clear an instance that no caller holds, and
     * the next get then builds a fresh one under the same key.
     */
    private static final Map<String, SoftReference<DB>> DBS = new HashMap<>();
    /**
     * Shared by every instance to serialize opening and deleting database files.
     */
    private static final Object LOCK = new Object();
    private final String dbName;
    private final SQLiteOpenHelper dbhelper;
    private final Context context;
    private static final Logger log = LoggerFactory.getLogger(DB.class);
    private FileCache.CacheIndex cacheIndex;
    private final Object dbLock = new Object();
    /**
     * Once set it is never reset, so a closed or dropped instance stays unusable and callers must
     * call get again.
     */
    private volatile boolean closed = false;

    private DB(Context context, StreamSource source, StreamSource.CacheType cacheType) {
        dbName = getDbName(source, cacheType);
        dbhelper = new SQLiteOpenHelper(context, dbName, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A new database replays every script group from version 0.
                onUpgrade(db, 0, VERSION);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // For example, upgrading from 2 to 4 runs SCRIPTS[2] and then SCRIPTS[3].
                for (int i = oldVersion; i < newVersion; i++) {
                    for (String script : SCRIPTS[i]) {
                        db.execSQL(script);
                    }
                }
            }
        };
        this.context = context;
    }

    /**
     * Can be called more than once because only the first call closes anything. Clearing
     * cacheIndex drops the statements compiled on the closed database. Close failures are logged
     * rather than thrown.
     */
    private void closeQuietly() {
        synchronized (dbLock) {
            if (!closed) {
                closed = true;
                try {
                    cacheIndex = null;
                    dbhelper.close();
                } catch (Throwable e) {
                    log.error("Failed to close database " + dbhelper.getDatabaseName(), e);
                }
                log.debug("DB " + dbName + " has been closed");
            }
        }
    }

    public static DB get(StreamSource source, StreamSource.CacheType cacheType) {
        synchronized (DBS) {
            String dbName = getDbName(source, cacheType);
            SoftReference<DB> cache = DBS.get(dbName);
            DB db = (cache == null) ? null : cache.get();
            if (db == null) {
                // Built with the application context from App.get(), not a caller's context.
                db = new DB(App.get(), source, cacheType);
                DBS.put(dbName, new SoftReference<>(db));
            }
            return db;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            closeQuietly();
        } finally {
            super.finalize();
        }
    }

    private static String getDbName(StreamSource source, StreamSource.CacheType cacheType) {
        // For example, id "ab-cd" with a null classifier gives "cache_abcd.db". A classifier is
        // appended directly after the id.
        return new StringBuilder(64)
                .append("cache_").append(source.id.replace("-", ""))
                .append(cacheType.classifier != null ? cacheType.classifier : "")
                .append(".db").toString();
    }

    /**
     * Removing the map entry before closing means a later get builds a new instance and a new
     * empty database. Locks are taken as DBS, then dbLock, then LOCK. A failed delete is logged
     * and not thrown, but the instance stays closed either way.
     */
    public void drop() {
        log.info("Dropping database " + dbName + " - this will close the database and remove all of its files");
        synchronized (DBS) {
            DBS.remove(dbName);
            synchronized (dbLock) {
                closeQuietly();
                try {
                    synchronized (LOCK) {
                        // deleteDatabase returns false when nothing was removed. This is turned
                        // into an exception so the catch below logs it.
                        if (!context.deleteDatabase(dbhelper.getDatabaseName())) {
                            throw new RuntimeException("Unknown cause");
                        }
                    }
                } catch (Throwable e) {
                    log.error("Failed to drop database " + dbName + ": " + dbhelper.getDatabaseName(), e);
                }
            }
        }
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Invalid state: closed");
        }
    }

    /**
     * Throws IllegalStateException after close or drop. Otherwise every call returns the same
     * index until the instance is closed.
     */
    public FileCache.CacheIndex getCacheIndex() {
        synchronized (dbLock) {
            checkNotClosed();
            SQLiteDatabase db;
            if (cacheIndex == null) {
                synchronized (LOCK) {
                    db = dbhelper.getWritableDatabase();
                }
                cacheIndex = new CacheIndexImpl(db);
            }
            return cacheIndex;
        }
    }

    /**
     * Each compiled statement is rebound on every call, so two threads sharing one statement would
     * mix their bindings. That is why each method holds dbLock.
     */
    private class CacheIndexImpl implements FileCache.CacheIndex {

        private final SQLiteDatabase db;

        private static final String CACHE_INDEX = "CacheIndex";
        private final SQLiteStatement findIdByFileId, updateVersionById, updateLastAccessById, deleteByFileId, deleteById, insert;

        public CacheIndexImpl(SQLiteDatabase db) {
            this.db = db;
            findIdByFileId = db.compileStatement("select _id from " + CACHE_INDEX + " where fileid=?");
            updateVersionById = db.compileStatement("update " + CACHE_INDEX + " set lastmodified=?, fileName=?, potentiallydeleted=?, absolutePath=? where _id=?");
            updateLastAccessById = db.compileStatement("update " + CACHE_INDEX + " set potentiallydeleted=? where _id=?");
            deleteByFileId = db.compileStatement("delete from " + CACHE_INDEX + " where fileid=?");
            deleteById = db.compileStatement("delete from " + CACHE_INDEX + " where _id=?");
            insert = db.compileStatement("insert into " + CACHE_INDEX + " (fileid, lastmodified, potentiallydeleted, fileName, absolutePath) values (?, ?, ?, ?, ?)");
        }

        @Override
        public Value update(String fileid, String fileName, String absolutePath, long lastModified) {
            synchronized (dbLock) {
                checkNotClosed();
                long id = getId(fileid);
                updateVersionById.bindLong(1, lastModified);
                // Parameter numbers follow the placeholders in updateVersionById: _id is the
                // fifth, not the second.
                updateVersionById.bindLong(5, id);
                updateVersionById.bindString(2, fileName);
                updateVersionById.bindLong(3, System.currentTimeMillis());
                updateVersionById.bindString(4, absolutePath);
                if (updateVersionById.executeUpdateDelete() != 1) {
                    throw new RuntimeException("No such fileid: " + fileid);
                }
                return new Value(lastModified, id, fileName, absolutePath);
            }
        }

        @Override
        public void deleteById(long id) {
            synchronized (dbLock) {
                checkNotClosed();
                deleteById.bindLong(1, id);
                deleteById.executeUpdateDelete();
            }
        }

        private long getId(String fileid) {
            synchronized (dbLock) {
                checkNotClosed();
                findIdByFileId.bindString(1, fileid);
                // simpleQueryForLong reads the first column of the first row and throws
                // SQLiteDoneException when no row matches.
                return findIdByFileId.simpleQueryForLong();
            }
        }

        @Override
        public Value get(String fileid, boolean updateLastAccess) {
            synchronized (dbLock) {
                checkNotClosed();
                Cursor cursor = db.rawQuery("select _id, lastmodified, fileName, absolutePath from " + CACHE_INDEX + " where fileid=?", new String[]{fileid});
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    long id = cursor.getLong(0);
                    if (updateLastAccess) {
                        updateLastAccessById.bindLong(1, System.currentTimeMillis());
                        updateLastAccessById.bindLong(2, id);
                        updateLastAccessById.executeUpdateDelete();
                    }
                    return new Value(cursor.getLong(1), id, cursor.getString(2), cursor.getString(3));
                } finally {
                    cursor.close();
                }
            }
        }

        @Override
        public Value put(String fileid, String fileName, String absolutePath, long lastModified) {
            synchronized (dbLock) {
                checkNotClosed();
                insert.bindString(1, fileid);
                insert.bindLong(2, lastModified);
                insert.bindLong(3, System.currentTimeMillis());
                insert.bindString(4, fileName);
                insert.bindString(5, absolutePath);
                long id = insert.executeInsert();
                return new Value(lastModified, id, fileName, absolutePath);
            }
        }

        @Override
        public void delete(String fileid) {
            synchronized (dbLock) {
                checkNotClosed();
                deleteByFileId.bindString(1, fileid);
                deleteByFileId.executeUpdateDelete();
            }
        }

        @Override
        public List<Value> all(Integer offset, Integer limit) {
            String sql;
            if (offset == null || limit == null) {
                sql = "select _id, lastmodified, fileName, absolutePath from " + CACHE_INDEX + " order by _id";
            } else {
                if (offset < 0) {
                    throw new IllegalArgumentException("Parameter offset: invalid value " + offset + ": must be 0 or greater");
                }
                if (limit < 0) {
                    throw new IllegalArgumentException("Parameter limit: invalid value " + limit + ": must be 0 or greater");
                }
                sql = "select _id, lastmodified, fileName, absolutePath from " + CACHE_INDEX + " order by _id limit " + limit + " offset " + offset;
            }
            return toList(sql, 0);
        }

        private List<Value> toList(String sql, int initialSize) {
            synchronized (dbLock) {
                checkNotClosed();
                Cursor cursor = db.rawQuery(sql, null);
                List<Value> values = new ArrayList<>(initialSize);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Column 1 is lastmodified and column 0 is _id, matching the select
                            // order every caller uses, not the argument order of Value.
                            values.add(new Value(
                                    cursor.getLong(1),
                                    cursor.getLong(0),
                                    cursor.getString(2),
                                    cursor.getString(3)));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
                return values;
            }
        }

        @Override
        public List<Value> listTwoOldest(long maxAge) {
            // The cutoff is now minus maxAge. For example, with now = 1,000,000 and maxAge =
            // 60,000, it returns at most two rows last touched before 940,000, oldest first. The
            // ordering uses idx_ci_lastaccess.
            return toList("select _id, lastmodified, fileName, absolutePath from " + CACHE_INDEX + " where potentiallydeleted < " + (System.currentTimeMillis() - maxAge) + " order by potentiallydeleted asc limit 2", 2);
        }

        @Override
        public void clear() {
            DB.this.drop();
        }
    }

}
