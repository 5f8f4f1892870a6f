/*
 * Keeps the lookup history in one SQLite table keyed by GSTIN, holding each record's JSON and its
 * save time in milliseconds. save writes by insert-or-replace, so saving a GSTIN again updates it
 * and moves it to the front. getAll rebuilds GstinDetails from the stored JSON, newest first, and
 * delete and clearAll remove one GSTIN or every row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * The lookup history on SQLite: one row per GSTIN with its JSON and the time it was saved.
 */
public class AppHelper extends SQLiteOpenHelper {
    private static final String TABLE = "history";

    public AppHelper(Context context) {
        // Holds the application context rather than the caller's, so a helper kept around does not
        // keep an activity alive.
        super(context.getApplicationContext(), "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (gstin TEXT PRIMARY KEY, json TEXT NOT NULL, saved_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema change wipes the history and starts over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Inserts the record, or replaces the row of its GSTIN. */
    public void save(GstinDetails details) {
        ContentValues values = new ContentValues();
        values.put("gstin", details.getGstin());
        values.put("json", details.getJson());
        values.put("saved_at", System.currentTimeMillis());
        // REPLACE removes the old row and inserts a new one with a new rowid, which is what puts a
        // re-saved GSTIN first.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveAsync(final GstinDetails details, Executor executor) {
        // Failures on the executor's thread are logged and dropped, so a caller never learns
        // whether the row was written.
        executor.execute(() -> {
            try {
                save(details);
            } catch (RuntimeException e) {
                Log.w("AppHelper", "History not saved", e);
            }
        });
    }

    /** All records, newest first; a row that no longer parses is left out. */
    public List<GstinDetails> getAll() {
        List<GstinDetails> all = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"gstin", "json"},
                null, null, null, null, "saved_at DESC, rowid DESC")) {
            while (cursor.moveToNext()) {
                try {
                    all.add(new GstinDetails(cursor.getString(0), cursor.getString(1)));
                } catch (JSONException e) {
                    Log.w("AppHelper", "Bad history row " + cursor.getString(0), e);
                }
            }
        }
        return all;
    }

    public void delete(GstinDetails details) {
        getWritableDatabase().delete(TABLE, "gstin = ?", new String[]{details.getGstin()});
    }

    public void clearAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
