/*
 * Keeps the progress database file as a ReflectionDB subclass, adding a plain key-value table
 * beside the reflected Unit and WordState tables. Reads, writes and deletes all go through
 * progress(), which creates that table the first time it is needed on this instance. A row is
 * found by the model's simple class name, its id and the key.
 */
package com.galteren.android.core.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.Models;

/**
 * The progress database: word states, the units they are linked to, and progress values. A
 * progress value is kept in the "progress" table under the model's class name, its id and a key.
 */
public class ProgressDB extends ReflectionDB {

    private static ProgressDB instance;

    private boolean progressTable;

    private ProgressDB(Context context) {
        super(context, "progress.db");
        // Made now: the word list reads them inside transactions of its own connection.
        ensureTable(Models.Unit.class);
        ensureTable(InternalModels.WordState.class);
    }

    public static synchronized ProgressDB getInstance(Context context) {
        if (!isFor(instance, context)) {
            instance = new ProgressDB(context);
        }
        return instance;
    }

    /**
     * The value stored under the model and key, or null.
     */
    public String getProgress(AbstractModel model, String key) {
        // A model is stored under its own runtime simple class name, so a value is found only
        // through the same class; two classes with the same simple name share rows.
        Cursor c = progress().rawQuery("SELECT value FROM progress WHERE model = ? AND model_id = ? AND key = ?",
                new String[] { model.getClass().getSimpleName(), String.valueOf(model.getId()), key });
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void setProgress(AbstractModel model, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("model", model.getClass().getSimpleName());
        values.put("model_id", model.getId());
        values.put("key", key);
        values.put("value", value);
        // The primary key on model, model_id and key makes a second write replace the first, so
        // each triple holds one value.
        progress().insertWithOnConflict("progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes the values stored under the key for every model of the class.
     */
    public void deleteProgress(Class<?> cls, String key) {
        // Matches the exact simple name of cls, so rows stored for its subclasses are left in
        // place.
        progress().delete("progress", "model = ? AND key = ?", new String[] { cls.getSimpleName(), key });
    }

    /**
     * Synchronized together with the flag, so the CREATE runs once per instance; CREATE TABLE IF
     * NOT EXISTS leaves a table already in the file as it is.
     */
    private synchronized SQLiteDatabase progress() {
        SQLiteDatabase db = db();
        if (!progressTable) {
            db.execSQL("CREATE TABLE IF NOT EXISTS progress (model TEXT, model_id INTEGER, key TEXT, value TEXT,"
                    + " PRIMARY KEY (model, model_id, key))");
            progressTable = true;
        }
        return db;
    }
}
