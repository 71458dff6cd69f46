/*
 * Turns model objects into rows and back by reflection. fields() picks the mapped fields,
 * ensureTable creates each table once per instance, and toValues writes a model. query and read
 * rebuild models with their no-argument constructor. Methods that take no connection use the
 * helper's shared writable connection; openDB and the methods taking a SQLiteDatabase let callers
 * work on a second connection to the same file. Subclasses repeat getInstance's pattern through
 * isFor.
 */
package com.galteren.android.core.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galteren.android.core.data.models.AbstractModel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A generic model-to-SQLite store. Each model class gets a table named after it, with a column for
 * every instance field that is not static or transient (int, long, boolean, double, float, their
 * boxes, String, and List of Integer kept as comma separated text); "id" is the primary key, and
 * inserting a model replaces the row with its id.
 * Parent-child links (for example a unit's word states) are kept in one "links" table. This
 * instance is the content database; ProgressDB and EventsDB are the same store on other files.
 */
public class ReflectionDB {

    /**
     * The content database instance; each subclass keeps its own static instance.
     */
    private static ReflectionDB instance;

    private final Context appContext;
    private final Helper helper;
    /**
     * Tables already created by this instance, so ensureTable runs its CREATE at most once per
     * table name.
     */
    private final Set<String> tables = new HashSet<String>();

    protected ReflectionDB(Context context, String name) {
        // Only the application context is kept, which isFor later compares by identity.
        appContext = context.getApplicationContext();
        helper = new Helper(appContext, name);
    }

    public static synchronized ReflectionDB getInstance(Context context) {
        if (!isFor(instance, context)) {
            instance = new ReflectionDB(context, "content.db");
        }
        return instance;
    }

    /**
     * Opens a connection of its own, which the caller closes when done.
     */
    public SQLiteDatabase openDB() {
        // Getting the shared connection first makes the helper create the file and the links table
        // before a second connection opens it.
        SQLiteDatabase shared = db();
        return SQLiteDatabase.openDatabase(shared.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void insert(AbstractModel model) {
        insert(db(), model);
    }

    public void insert(SQLiteDatabase db, AbstractModel model) {
        ensureTable(model.getClass());
        // Replacing on conflict makes a model whose id is already present overwrite that row; id
        // is the INTEGER PRIMARY KEY, so the row keeps its rowid.
        db.insertWithOnConflict(table(model.getClass()), null, toValues(model), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public <T> List<T> retrieveAll(Class<T> cls) {
        ensureTable(cls);
        // id is declared INTEGER PRIMARY KEY, so rowid is the id and rows come back in id order.
        return query(db(), cls, "SELECT * FROM " + table(cls) + " ORDER BY rowid", null);
    }

    /**
     * All rows whose column equals the value, in insertion order.
     */
    public <T> List<T> retrieveAllWhere(Class<T> cls, String column, Object value) {
        ensureTable(cls);
        // Only the value is bound, as a string; column must name a column of the class's table.
        return query(db(), cls, "SELECT * FROM " + table(cls) + " WHERE " + column + " = ? ORDER BY rowid",
                new String[] { String.valueOf(value) });
    }

    public AbstractModel retrieveById(Class<?> cls, Object id) {
        ensureTable(cls);
        List<?> rows = query(db(), cls, "SELECT * FROM " + table(cls) + " WHERE id = ?", new String[] { String.valueOf(id) });
        return rows.isEmpty() ? null : (AbstractModel) rows.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractModel> T retrieve(SQLiteDatabase db, T template, String column, Object value) {
        // The table comes from the template's runtime class; the template's field values are not
        // used.
        Class<T> cls = (Class<T>) template.getClass();
        ensureTable(cls);
        List<T> rows = query(db, cls, "SELECT * FROM " + table(cls) + " WHERE " + column + " = ?", new String[] { String.valueOf(value) });
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteById(AbstractModel model) {
        delete(db(), model, "id");
    }

    /**
     * Deletes the rows whose column holds the same value as the model's field of that name.
     */
    public void delete(SQLiteDatabase db, AbstractModel model, String column) {
        ensureTable(model.getClass());
        // The value is the model's field as toValues writes it, so a boolean matches as 1 or 0 and
        // a list as its comma-joined text.
        Object value = toValues(model).get(column);
        db.delete(table(model.getClass()), column + " = ?", new String[] { String.valueOf(value) });
    }

    /**
     * Deletes every row of the class's table.
     */
    public void deleteAll(Class<?> cls) {
        ensureTable(cls);
        db().delete(table(cls), null, null);
    }

    public void addLink(SQLiteDatabase db, AbstractModel parent, int parentId, int childId) {
        ContentValues values = new ContentValues();
        // The parent is recorded by table name, so a Unit parent is stored as "Unit", the name
        // retrieveAllWordStates looks for.
        values.put("parent", table(parent.getClass()));
        values.put("parent_id", parentId);
        values.put("child_id", childId);
        // With the UNIQUE constraint on links, ignoring conflicts makes adding the same link twice
        // a no-op.
        db.insertWithOnConflict("links", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The word states linked to the unit, or an empty list.
     */
    public <T> List<T> retrieveAllWordStates(Class<T> cls, int unitId) {
        ensureTable(cls);
        // Rows follow the order the links were added (the links rowid), not the order of the
        // word-state ids.
        return query(db(), cls, "SELECT t.* FROM " + table(cls) + " t JOIN links l ON l.child_id = t.id"
                + " WHERE l.parent = ? AND l.parent_id = ? ORDER BY l.rowid", new String[] { "Unit", String.valueOf(unitId) });
    }

    /**
     * Empties every table of this database.
     */
    public synchronized void clear() {
        SQLiteDatabase db = db();
        // SQLite's own tables and Android's locale table are left out.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        // All names are collected and the cursor closed before any delete runs.
        c.close();
        for (String name : names) {
            // Rows are deleted but tables kept, so the tables set stays correct and no CREATE is
            // needed again.
            db.delete(name, null, null);
        }
    }

    /**
     * True when the instance was made for this application, so a new application gets new files.
     */
    protected static boolean isFor(ReflectionDB db, Context context) {
        return db != null && db.appContext == context.getApplicationContext();
    }

    protected SQLiteDatabase db() {
        // The helper opens the file on the first call and returns the same connection after that.
        return helper.getWritableDatabase();
    }

    protected synchronized void ensureTable(Class<?> cls) {
        String name = table(cls);
        if (tables.contains(name)) {
            return;
        }
        // The id column is always present as INTEGER PRIMARY KEY, whether or not the class
        // declares id; every other mapped field becomes a column of sqlType's type. Fields id int,
        // name String and done boolean give (id INTEGER PRIMARY KEY, name TEXT, done INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (id INTEGER PRIMARY KEY");
        for (Field f : fields(cls)) {
            if (!f.getName().equals("id")) {
                sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
            }
        }
        db().execSQL(sql.append(")").toString());
        tables.add(name);
    }

    private static String table(Class<?> cls) {
        return cls.getSimpleName();
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> result = new ArrayList<Field>();
        // Walks from the class up to Object, so inherited fields come after the class's own;
        // fields whose type sqlType does not map are skipped.
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && sqlType(f.getType()) != null) {
                    // setAccessible lets private fields be read and written.
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type == String.class || type == List.class) {
            return "TEXT";
        }
        return null;
    }

    private static ContentValues toValues(AbstractModel model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                Object v = f.get(model);
                String name = f.getName();
                if (v == null) {
                    values.putNull(name);
                } else if (v instanceof Boolean) {
                    // Booleans are stored as 1 or 0, which read turns back with != 0.
                    values.put(name, ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Integer) {
                    values.put(name, (Integer) v);
                } else if (v instanceof Long) {
                    values.put(name, (Long) v);
                } else if (v instanceof Number) {
                    // Any other Number, such as a Float or Double, is stored as a double.
                    values.put(name, ((Number) v).doubleValue());
                } else if (v instanceof List) {
                    StringBuilder sb = new StringBuilder();
                    for (Object o : (List<?>) v) {
                        // Joins with commas and no spaces: [3, 14, 15] becomes "3,14,15" and an
                        // empty list becomes "".
                        sb.append(sb.length() == 0 ? "" : ",").append(o);
                    }
                    values.put(name, sb.toString());
                } else {
                    values.put(name, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static <T> List<T> query(SQLiteDatabase db, Class<T> cls, String sql, String[] args) {
        List<T> result = new ArrayList<T>();
        Cursor c = db.rawQuery(sql, args);
        try {
            List<Field> fields = fields(cls);
            while (c.moveToNext()) {
                // Each row is built with the class's no-argument constructor, so every model class
                // needs one that newInstance can reach.
                T row = cls.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    // A column missing from the result or holding NULL leaves the field as the
                    // constructor set it.
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(row, read(c, i, f.getType()));
                    }
                }
                result.add(row);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return result;
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return c.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return c.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return c.getInt(i) != 0;
        } else if (type == double.class || type == Double.class) {
            return c.getDouble(i);
        } else if (type == float.class || type == Float.class) {
            return c.getFloat(i);
        } else if (type == List.class) {
            List<Integer> list = new LinkedList<Integer>();
            // "" splits into one empty piece, which is skipped, so "" reads back as an empty list;
            // every other piece must parse as an integer.
            for (String s : c.getString(i).split(",")) {
                if (s.length() > 0) {
                    list.add(Integer.valueOf(s));
                }
            }
            return list;
        }
        // Any other type comes back as the column's String.
        return c.getString(i);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            // Version 1, with an onUpgrade that does nothing.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // links is created only when the file is new; model tables are made later by
            // ensureTable.
            db.execSQL("CREATE TABLE IF NOT EXISTS links (parent TEXT, parent_id INTEGER, child_id INTEGER,"
                    + " UNIQUE (parent, parent_id, child_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
